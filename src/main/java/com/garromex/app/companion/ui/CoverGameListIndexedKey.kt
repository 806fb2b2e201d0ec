/*
 * Turns a key function that takes an index and its game hit into one that takes only the index.
 */
package com.garromex.app.companion.ui

import com.garromex.app.SharedSteamGridDbClient

class CoverGameListIndexedKey(private val key: (index: Int, item: SharedSteamGridDbClient.GameHit) -> Any, private val items: List<SharedSteamGridDbClient.GameHit>) : (Int) -> Any {
  override operator fun invoke(p1: Int): Any = key(p1, items[p1])
}
