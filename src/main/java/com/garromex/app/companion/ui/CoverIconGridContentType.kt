/*
 * Looks up the icon at an index and returns whatever content type the given function gives it.
 */
package com.garromex.app.companion.ui

import com.garromex.app.SharedSteamGridDbClient

class CoverIconGridContentType(private val contentType: (item: SharedSteamGridDbClient.Icon) -> Any?, private val items: List<SharedSteamGridDbClient.Icon>) : (Int) -> Any? {
  override operator fun invoke(p1: Int): Any? = contentType(items[p1])
}
