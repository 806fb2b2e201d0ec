/*
 * Exposes kitRefDexFlagsBlock as a singleton function value, forwarding the code unchanged.
 */
package com.garromex.app.companion.data

internal object KitBuildDexFlagsBRef : (String) -> DexFlagBlock {
  override fun invoke(code: String): DexFlagBlock = kitRefDexFlagsBlock(code)
}
