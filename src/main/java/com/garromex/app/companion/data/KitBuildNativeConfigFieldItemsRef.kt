/*
 * Exposes kitRefNativeConfigFieldItems as a stateless (String) -> FieldItemFns value.
 */
package com.garromex.app.companion.data

internal object KitBuildNativeConfigFieldItemsRef : (String) -> FieldItemFns {
  override fun invoke(code: String): FieldItemFns = kitRefNativeConfigFieldItems(code)
}
