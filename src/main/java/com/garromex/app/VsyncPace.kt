/*
 * Defines three pacing choices as a plain enum with no behaviour of its own.
 */
package com.garromex.app

/**
 * Declaration order fixes the ordinals: CATCH_UP is 0, ON_TICK is 1, HOLD is 2.
 */
enum class VsyncPace {
  CATCH_UP,

  ON_TICK,

  HOLD,
}
