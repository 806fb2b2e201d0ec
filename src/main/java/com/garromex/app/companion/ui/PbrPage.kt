package com.garromex.app.companion.ui

/**
 * The pages of the battle look, in a fixed order.
 */
internal enum class PbrPage {
  /**
   * Ordinal and values() follow this order, so reordering changes both.
   */
  ACTIONS, MOVES, PARTY, WAIT,
}
