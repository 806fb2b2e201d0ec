package com.garromex.app.companion.ui

import androidx.compose.ui.focus.FocusRequester

/** A pending focus jump: the requester to move focus to, and the requester it came from. */
object FocusJump {
  /**
   * Volatile makes each write visible to reads on other threads.
   */
  @Volatile var target: FocusRequester? = null
  @Volatile var from: FocusRequester? = null

  /** Consume the jump target; taking a non-null target also clears [from]. */
  fun take(): FocusRequester? = target.also { target = null; if (it != null) from = null }

  /** Consume the return address (the place a completed jump came from). */
  fun takeFrom(): FocusRequester? = from.also { from = null }
}
