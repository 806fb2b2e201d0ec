/*
 * Singleton function object that delegates each call directly to kitRefFieldItemFnsFly.
 */
package com.garromex.app.companion.data

internal object KitBuildFieldItemFnsFlyRef : (String) -> FlyFns {
  override fun invoke(code: String): FlyFns = kitRefFieldItemFnsFly(code)
}
