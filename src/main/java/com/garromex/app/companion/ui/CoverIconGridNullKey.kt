/*
 * Ignores the icon it is given and always returns null.
 */
package com.garromex.app.companion.ui

import com.garromex.app.SharedSteamGridDbClient

object CoverIconGridNullKey : (SharedSteamGridDbClient.Icon) -> Any? {
  override operator fun invoke(p1: SharedSteamGridDbClient.Icon): Any? {
    return null
  }
}
