package com.garromex.app

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Whole number of emulated frames to run per display refresh when
 * fast-forwarding at [speed]; 0 when [speed] is not above 1, not finite, or
 * not (within 0.01) a whole multiple of [refreshesPerFrame].
 */
internal fun ffFramesPerRefresh(speed: Float, refreshesPerFrame: Int): Int {
  // A non-positive divisor would give an infinite ratio, so it returns 0 first.
  if (speed <= 1f || !speed.isFinite() || refreshesPerFrame <= 0) return 0
  val ratio = speed / refreshesPerFrame
  // Speed 4 at 2 refreshes gives 2; speed 3 gives ratio 1.5, which rounds to 2 but misses the
  // tolerance, so 0.
  val whole = ratio.roundToInt()
  // whole >= 1 rejects ratios under 0.5, e.g. speed 1.5 at 4 refreshes.
  return if (whole >= 1 && abs(ratio - whole) < 0.01f) whole else 0
}

/** Pacing thresholds: CATCH_UP under 3/8 of the buffer, HOLD over 7/10, ON_TICK between. */
internal fun vsyncPace(queued: Int, bufferFrames: Int): VsyncPace = when {
  // With a zero buffer, any queued frame would exceed the threshold and hold forever.
  bufferFrames <= 0 -> VsyncPace.ON_TICK
  // Multiplying before dividing keeps integer precision; with a 16-frame buffer, CATCH_UP is below
  // 6 and HOLD is above 11.
  queued < bufferFrames * 3 / 8 -> VsyncPace.CATCH_UP
  queued > bufferFrames * 7 / 10 -> VsyncPace.HOLD
  else -> VsyncPace.ON_TICK
}

/** While held, a pending stop wins over a pending save; otherwise the loop holds. Unheld, it runs. */
fun EmulatorEngine.Companion.loopAction(
  held: Boolean,
  stopRequested: Boolean,
  saveRequested: Boolean,
): LoopAction = when {
  // Order matters: stop is checked before save, so a pending save is dropped on stop.
  !shouldRunFrame(held) && stopRequested -> LoopAction.STOP
  !shouldRunFrame(held) && saveRequested -> LoopAction.SAVE_STATE
  !shouldRunFrame(held) -> LoopAction.HOLD
  else -> LoopAction.RUN
}

/** Blocked states refuse every load except the resume one. */
fun EmulatorEngine.Companion.refuseLoad(statesBlocked: Boolean, isResume: Boolean): Boolean =
  statesBlocked && !isResume

/**
 * Rewind is refused under the same block, with no resume exception.
 */
fun EmulatorEngine.Companion.rewindAllowed(statesBlocked: Boolean): Boolean = !statesBlocked

/**
 * loopAction builds on this; a held loop never runs a frame.
 */
fun EmulatorEngine.Companion.shouldRunFrame(held: Boolean): Boolean = !held
