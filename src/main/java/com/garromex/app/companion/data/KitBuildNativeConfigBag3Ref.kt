/*
 * Singleton (String) -> Bag3Layout that delegates directly to kitRefNativeConfigBag3.
 */
package com.garromex.app.companion.data

internal object KitBuildNativeConfigBag3Ref : (String) -> Bag3Layout {
  override fun invoke(code: String): Bag3Layout = kitRefNativeConfigBag3(code)
}
