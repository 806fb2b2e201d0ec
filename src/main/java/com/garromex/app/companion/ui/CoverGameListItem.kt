/*
 * Draws one game hit from items as an option line showing its name, and a click on it passes that
 * game to onOpen.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garromex.app.SharedSteamGridDbClient

class CoverGameListItem(private val items: List<SharedSteamGridDbClient.GameHit>, private val metrics: GbaTextMetrics, private val games: List<SharedSteamGridDbClient.GameHit>, private val onOpen: (SharedSteamGridDbClient.GameHit) -> Unit) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val game = items[i]
    // Every row gets a divider except the one at the last index of games, which is a separate list
    // from items.
    OptionLine(game.name, null, false, metrics,
        divider = i < games.lastIndex,
        onClick = remember(onOpen, game) {
          // remember, keyed on onOpen and game, keeps the same click handler until either of them
          // changes.
          CoverGameListOpen(onOpen,
                game)
        })
  }
}
