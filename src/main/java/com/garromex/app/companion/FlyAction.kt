package com.garromex.app.companion

import com.garromex.app.companion.data.FlyResult
import com.garromex.app.companion.data.FlyTargets

/**
 * The field Fly action. [targets] reads the places that can be flown to; [fly] warps to one of them.
 */
interface FlyAction {
  fun targets(done: (FlyTargets) -> Unit)
  fun fly(mapsec: Int, targets: FlyTargets, done: (FlyResult) -> Unit)
  /** whether Fly is available. */
  fun canFly(): Boolean

  /** the badge on the Fly button, or null for none. */
  val actionBadge: String? get() = null

  /** whether the hero is currently flying; false by default. */
  fun flying(): Boolean = false
  /**
   * The default never calls done, so a caller waiting on it gets no result unless this is
   * overridden.
   */
  fun toggleFlight(done: (FlyResult) -> Unit) {}

  /** whether free flight can be toggled; false by default. */
  fun canFreeFlight(): Boolean = false
}
