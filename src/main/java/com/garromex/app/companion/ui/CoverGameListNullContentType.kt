/*
 * Reads the game hit at the index, then returns null as the content type for every index.
 */
package com.garromex.app.companion.ui

import com.garromex.app.SharedSteamGridDbClient

class CoverGameListNullContentType(private val items: List<SharedSteamGridDbClient.GameHit>) : (Int) -> Any? {
  override operator fun invoke(p1: Int): Any? {
    items[p1]
    return null
  }
}
