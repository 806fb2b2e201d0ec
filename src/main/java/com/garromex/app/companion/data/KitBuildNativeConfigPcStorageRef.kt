/*
 * Exposes kitRefNativeConfigPcStorage as a stateless (String) -> PcStorageLayout object.
 */
package com.garromex.app.companion.data

internal object KitBuildNativeConfigPcStorageRef : (String) -> PcStorageLayout {
  override fun invoke(code: String): PcStorageLayout = kitRefNativeConfigPcStorage(code)
}
