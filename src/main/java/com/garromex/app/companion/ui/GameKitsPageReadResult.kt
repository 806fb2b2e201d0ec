/*
 * Reads the picked files into an offer checked against the app version, or into an error title and
 * message. Exactly one half of the returned pair is non-null.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.kits.KitError
import com.garromex.app.companion.kits.KitPackage

import java.util.concurrent.CancellationException

internal suspend fun readKits(
  files: () -> Map<String, ByteArray>,
  host: GameKitsHost,
): Pair<GameKitsPage.Offer?, Pair<String, String>?> =
  try {
    // The files are read inside the try, so a read that throws becomes the unreadable-file
    // message.
    val archive = files()
    Pair(GameKitsPage.Offer(archive, KitPackage.read(archive, host.appVersion)), null)
  } catch (e: KitError) {
    null to (tk("THAT KIT CAN'T BE ADDED") to e.message.orEmpty())
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    null to (tk("THAT KIT CAN'T BE ADDED") to tr("That file couldn't be read"))
  }
