/*
 * Stateless function object delegating each invoke to kitRefNativeConfigItemFlagsBag.
 */
package com.garromex.app.companion.data

internal object KitBuildNativeConfigItemFlagsBagRef : (String) -> ItemFlagsBag {
  override fun invoke(code: String): ItemFlagsBag = kitRefNativeConfigItemFlagsBag(code)
}
