/*
 * Turns a key function that takes an icon into a key lookup by that icon's index in items.
 */
package com.garromex.app.companion.ui

import com.garromex.app.SharedSteamGridDbClient

class CoverIconGridKey(private val key: (item: SharedSteamGridDbClient.Icon) -> Any, private val items: List<SharedSteamGridDbClient.Icon>) : (Int) -> Any {
  override operator fun invoke(p1: Int): Any = key(items[p1])
}
