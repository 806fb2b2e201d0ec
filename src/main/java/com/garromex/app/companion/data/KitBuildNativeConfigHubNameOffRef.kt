/*
 * Wraps kitRefNativeConfigHubNameOff as a (String) -> Long function object.
 */
package com.garromex.app.companion.data

internal object KitBuildNativeConfigHubNameOffRef : (String) -> Long {
  override fun invoke(code: String): Long = kitRefNativeConfigHubNameOff(code)
}
