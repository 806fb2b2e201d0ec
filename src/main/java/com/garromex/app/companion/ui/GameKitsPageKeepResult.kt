/*
 * Stores the files of an offer that was already read, through the host, and reports a title and
 * message pair. A KitError supplies its own message, and any other failure except cancellation is
 * reported as an unreadable file.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.kits.KitError

import java.util.concurrent.CancellationException

internal suspend fun keepKit(host: GameKitsHost, offer: GameKitsPage.Offer): Pair<String, String> =
  try {
    val kit = host.add(offer.files)
    tk("KIT ADDED") to tr(
      "{0} by {1}, for {2}. Its game reads with it from its next start.",
      kit.info.name, kit.info.author, kit.game.title,
    )
  } catch (e: KitError) {
    // A null message leaves the text empty.
    tk("THAT KIT CAN'T BE ADDED") to e.message.orEmpty()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    tk("THAT KIT CAN'T BE ADDED") to tr("That file couldn't be read")
  }
