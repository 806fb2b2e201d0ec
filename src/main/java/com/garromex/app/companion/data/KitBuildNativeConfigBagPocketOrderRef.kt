/*
 * Function object forwarding code to kitRefNativeConfigBagPocketOrder and returning its list.
 */
package com.garromex.app.companion.data

internal object KitBuildNativeConfigBagPocketOrderRef : (String) -> List<Int> {
  override fun invoke(code: String): List<Int> = kitRefNativeConfigBagPocketOrder(code)
}
