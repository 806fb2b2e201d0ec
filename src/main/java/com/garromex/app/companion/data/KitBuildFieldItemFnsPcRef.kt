/*
 * Singleton wrapper that forwards the code string unchanged to kitRefFieldItemFnsPc.
 */
package com.garromex.app.companion.data

internal object KitBuildFieldItemFnsPcRef : (String) -> PcFns {
  override fun invoke(code: String): PcFns = kitRefFieldItemFnsPc(code)
}
