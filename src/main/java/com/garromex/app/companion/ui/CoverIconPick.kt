/*
 * Holds one icon with onPick, so calling it with no arguments passes that icon to onPick.
 */
package com.garromex.app.companion.ui

import com.garromex.app.SharedSteamGridDbClient

internal class CoverIconPick(private val onPick: (SharedSteamGridDbClient.Icon) -> Unit, private val icon: SharedSteamGridDbClient.Icon) : () -> Unit {
  override operator fun invoke() {
    onPick(icon)
  }
}
