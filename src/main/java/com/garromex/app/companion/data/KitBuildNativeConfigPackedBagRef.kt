/*
 * Singleton wrapper forwarding the code string unchanged to kitRefNativeConfigPackedBag.
 */
package com.garromex.app.companion.data

internal object KitBuildNativeConfigPackedBagRef : (String) -> PackedBagLayout {
  override fun invoke(code: String): PackedBagLayout = kitRefNativeConfigPackedBag(code)
}
