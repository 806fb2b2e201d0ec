/*
 * Wraps kitRefGuideTablesTrainerMonStrides so it can be handed around as a value.
 */
package com.garromex.app.companion.data

internal object KitBuildGuideTablesTrainerMonStridesRef : (String) -> List<Int> {
  override fun invoke(code: String): List<Int> = kitRefGuideTablesTrainerMonStrides(code)
}
