/*
 * Singleton (String) -> DexFlagBlock forwarding to kitRefDexFlagsBlock, the same function
 * KitBuildDexFlagsBRef calls.
 */
package com.garromex.app.companion.data

internal object KitBuildDexFlagsRef : (String) -> DexFlagBlock {
  override fun invoke(code: String): DexFlagBlock = kitRefDexFlagsBlock(code)
}
