/*
 * Lets kitRefNativeConfigLevelUpAll be passed as a (String) -> LevelUpTables value.
 */
package com.garromex.app.companion.data

internal object KitBuildNativeConfigLevelUpAllRef : (String) -> LevelUpTables {
  override fun invoke(code: String): LevelUpTables = kitRefNativeConfigLevelUpAll(code)
}
