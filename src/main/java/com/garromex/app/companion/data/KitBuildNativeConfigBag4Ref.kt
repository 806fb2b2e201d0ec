/*
 * Singleton (String) -> Bag4Layout that delegates directly to kitRefNativeConfigBag4.
 */
package com.garromex.app.companion.data

internal object KitBuildNativeConfigBag4Ref : (String) -> Bag4Layout {
  override fun invoke(code: String): Bag4Layout = kitRefNativeConfigBag4(code)
}
