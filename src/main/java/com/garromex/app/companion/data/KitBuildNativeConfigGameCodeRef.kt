/*
 * Singleton that returns kitRefNativeConfigGameCode's string for the given code.
 */
package com.garromex.app.companion.data

internal object KitBuildNativeConfigGameCodeRef : (String) -> String {
  override fun invoke(code: String): String = kitRefNativeConfigGameCode(code)
}
