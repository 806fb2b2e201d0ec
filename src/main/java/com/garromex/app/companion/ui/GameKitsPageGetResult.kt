/*
 * Fetches an official kit by its catalog entry id through the host and turns the outcome into a
 * title and message pair for display. Failures become messages rather than exceptions, except for
 * cancellation.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.kits.KitError
import com.garromex.app.companion.kits.OfficialKitCatalog

import java.util.concurrent.CancellationException

internal suspend fun runGet(host: GameKitsHost, entry: OfficialKitCatalog.Entry): Pair<String, String> =
  try {
    val kit = host.getOfficial(entry.id)
    tk("KIT ADDED") to tr(
      "{0} by {1}, for {2}. Its game reads with it from its next start.",
      kit.info.name, kit.info.author, kit.game.title,
    )
  } catch (e: KitError) {
    tk("THAT KIT CAN'T BE ADDED") to e.message.orEmpty()
  } catch (e: CancellationException) {
    // Rethrown so that cancelling the coroutine still stops the caller instead of showing an
    // error.
    throw e
  } catch (e: Exception) {
    tk("THAT KIT CAN'T BE ADDED") to tr("Bramblewick couldn't reach bramblewick.example. Try again later.")
  }
