/*
 * Exposes kitRefFlyFnsHealWarp as a (String) -> HealWarp object with no state.
 */
package com.garromex.app.companion.data

internal object KitBuildFlyFnsHealWarpRef : (String) -> HealWarp {
  override fun invoke(code: String): HealWarp = kitRefFlyFnsHealWarp(code)
}
