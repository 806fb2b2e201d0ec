/*
 * Wraps kitRefFieldItemFnsFlight as a reusable function object; invoke passes code straight
 * through.
 */
package com.garromex.app.companion.data

internal object KitBuildFieldItemFnsFlightRef : (String) -> FlightFns {
  override fun invoke(code: String): FlightFns = kitRefFieldItemFnsFlight(code)
}
