package com.garromex.app.companion.ui

import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

/**
 * A step counter driven by the frame clock: it counts how many whole [stepMs]
 * intervals have passed since the first frame.
 *
 * After each update it waits until just past the next step boundary, so steps stay
 * on a fixed wall-clock grid whatever the device frame rate. While not [running]
 * the counter is reset to zero.
 */
@Composable
fun rememberSteps(stepMs: Int, running: Boolean = true): State<Long> {
    val step = remember { mutableLongStateOf(0L) }
    if (running && stepMs > 0) {
        LaunchedEffect(stepMs) {
            // Long math avoids Int overflow; 500 ms is 500,000,000 ns.
            val ms = stepMs * 1_000_000L   // interval, nanoseconds
            // Steps are counted from this first frame, not from composition.
            val t0 = withInfiniteAnimationFrameNanos { it }
            while (true) {
                val now = withInfiniteAnimationFrameNanos { frame ->
                    step.longValue = (frame - t0) / ms
                    frame
                }
                // Sleeps to just past the next boundary: with 500 ms steps and 1,200 ms elapsed,
                // waits 301 ms.
                delay((ms - (now - t0) % ms) / 1_000_000L + 1L)
            }
        }
    } else {
        // Runs after composition, so a stopped counter reads zero.
        SideEffect { step.longValue = 0L }
    }
    return step
}

/**
 * A looping phase over [stepCount] discrete steps of a [cycleMs] period. With
 * [pingPong] the steps play forward then back; otherwise the phase restarts at
 * step 0 each period. While not [running] the phase resets to its first step.
 */
@Composable
internal fun rememberLoopPhase(
    cycleMs: Int,
    stepCount: Int,
    pingPong: Boolean = false,
    running: Boolean = true,
): State<Float> {
    // Integer division: 1,000 ms over 3 steps gives 333. A stepCount of zero throws; below one
    // millisecond per step the counter never runs.
    val stepMs = cycleMs / stepCount
    val steps = rememberSteps(stepMs, running)
    return remember(steps, stepCount, pingPong) {
        derivedStateOf {
            val v = if (!pingPong) {
                (steps.value % stepCount).toFloat()
            } else {
                // With stepCount 4, n 0..7 yields 0,1,2,3,4,3,2,1, so ping-pong reaches 1.0 while
                // forward mode stops at 0.75.
                val n = (steps.value % (stepCount * 2L)).toInt()
                (if (n >= stepCount) stepCount * 2 - n else n).toFloat()
            }
            v / stepCount
        }
    }
}

/**
 * An on/off flag toggling every [stepMs] while [running]. See [rememberSteps].
 */
@Composable
fun rememberBlink(stepMs: Int, running: Boolean = true): State<Boolean> {
    val steps = rememberSteps(stepMs, running)
    // Odd steps are on, so the flag starts off.
    return remember(steps) { derivedStateOf { steps.value % 2L == 1L } }
}

/** [frames] GBA frames (60 per second) in whole milliseconds, truncated. */
internal fun gbaFramesMs(frames: Int): Int = frames * 1000 / 60

/**
 * The party icon pose step in whole milliseconds for the given icon tick count.
 */
internal fun partyIconPoseMs(ticks: Int): Int = (2 * ticks + 3) * 1000 / 120
