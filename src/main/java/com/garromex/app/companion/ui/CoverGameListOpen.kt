/*
 * Holds one game hit with onOpen, so calling it with no arguments passes that game to onOpen.
 */
package com.garromex.app.companion.ui

import com.garromex.app.SharedSteamGridDbClient

internal class CoverGameListOpen(private val onOpen: (SharedSteamGridDbClient.GameHit) -> Unit, private val game: SharedSteamGridDbClient.GameHit) : () -> Unit {
  override operator fun invoke() {
    onOpen(game)
  }
}
