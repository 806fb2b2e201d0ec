package com.garromex.app

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Turns the raw per-tick field-state observations into settled DS field/menu/hold flags.
 */
class DsFieldStateTracker(
    val hold: DsTransitionHold = DsTransitionHold(),
) {
    companion object {
        // Frames a flag must differ before it settles on / off.
        const val TOUCH_ON_FRAMES = 2
        const val TOUCH_OFF_FRAMES = 6

        // Upper bound on frames to wait on a fade before touch is wanted anyway.
        const val FADE_WAIT_FRAMES = 90

        // Lit frames after a blank one that let touch be wanted before the wait runs out.
        const val FADE_LIT_FRAMES = 12
    }

    @Volatile var dsHeld = false
        private set

    /** True while held and the hold runs in its fast mode. */
    @Volatile var dsHeldFast = false
        private set

    val dsTouchWanted = MutableStateFlow(false)
    val dsMenuScreen = MutableStateFlow(false)
    val dsMenuApp = MutableStateFlow(false)
    val dsWideScene = MutableStateFlow(true)
    val dsDark = MutableStateFlow(false)
    val dsTouchBlank = MutableStateFlow(false)
    val dsHolding = MutableStateFlow(false)

    private var darkBefore = false
    private var touchFrames = 0
    private var menuFrames = 0
    private var appFrames = 0
    private var wideFrames = 0
    private var fadeSeen = false
    private var fadeFrames = 0
    private var litFrames = 0

    /** Returns true exactly when the held state changed. */
    fun stepHold(fade: Int, fieldState: Int, quickLoads: Boolean): Boolean {
        // These flags reflect the last observeField call, not this tick's state.
        val active = dsTouchWanted.value || dsMenuScreen.value || dsMenuApp.value
        val allow = hold.step(
            fade,
            fieldState,
            active,
            quickLoads,
        )
        // This is refreshed every step, even when dsHeld itself does not change.
        dsHeldFast = allow && hold.fast
        if (allow != dsHeld) {
            dsHeld = allow
            dsHolding.value = allow
            return true
        }
        return false
    }

    fun observeField(fieldState: Int, battleMenuFloats: Boolean) {
        val f = fieldState
        val darkNow = f and 0x8000 != 0 && f and 0x10000 != 0
        val blankNow = f and 0x10000 != 0
        val keyNow = darkNow || (dsMenuScreen.value && f and 0x8000 != 0)
        if (dsDark.value != keyNow) dsDark.value = keyNow
        if (dsTouchBlank.value != blankNow) dsTouchBlank.value = blankNow
        // True for one call as dark ends. It is passed as bypass so every flag jumps to its
        // current value at once.
        val justWoke = darkBefore && !darkNow
        darkBefore = darkNow
        // While dark, all counters and the touch, menu and wide flags stay frozen.
        if (darkNow) return

        val system = f and 0x800 != 0
        var daisyVisible = system || (battleMenuFloats && f and 0x1000 != 0)
        val fadeBit = f and 0x4000 != 0
        val instantKeying = fadeBit &&
            dsTouchWanted.value &&
            blankNow
        // Touch is dropped at once, skipping TOUCH_OFF_FRAMES, and the blank frame counts as the
        // start of the fade.
        if (instantKeying) {
            dsTouchWanted.value = false
            touchFrames = 0
            fadeSeen = true
            fadeFrames = 0
            litFrames = 0
        }

        // While fading, touch is only wanted once enough lit frames followed a blank one,
        // or once the wait runs out.
        val fading = daisyVisible && !dsTouchWanted.value && fadeBit
        if (fading) {
            if (blankNow) { fadeSeen = true; litFrames = 0 } else litFrames++
            fadeFrames++
            if ((!fadeSeen || litFrames < FADE_LIT_FRAMES) && fadeFrames < FADE_WAIT_FRAMES) {
                daisyVisible = false
            }
        } else if (!daisyVisible) {
            fadeSeen = false; fadeFrames = 0; litFrames = 0
        }

        val menuNow = f and 0x200 != 0 &&
            f and 0x22004 == 0
        val appNow = f and 0x200 != 0 && f and 4 == 0
        val wideNow = f and 0x104 != 0
        touchFrames = settle(justWoke, dsTouchWanted, daisyVisible, touchFrames)
        // Once touch is wanted, the fade samples start over.
        if (dsTouchWanted.value) {
            fadeSeen = false
            fadeFrames = 0
            litFrames = 0
        }
        menuFrames = settle(justWoke, dsMenuScreen, menuNow, menuFrames)
        appFrames = settle(justWoke, dsMenuApp, appNow, appFrames)
        wideFrames = settle(justWoke, dsWideScene, wideNow, wideFrames)
    }

    private fun settle(
        bypass: Boolean,
        target: MutableStateFlow<Boolean>,
        nextValue: Boolean,
        count: Int,
    ): Int {
        // Returning 0 when equal restarts the count, so only consecutive differing frames settle a
        // flag.
        if (nextValue == target.value) return 0
        val frames = count + 1
        // For example, to turn on: count 0 becomes 1, so wait; the next differing frame reaches 2
        // and sets it.
        val threshold = if (nextValue) TOUCH_ON_FRAMES else TOUCH_OFF_FRAMES
        if (!bypass && frames < threshold) return frames
        target.value = nextValue
        return 0
    }

    /**
     * Clears the held flags directly without reporting a change the way stepHold does.
     */
    fun endHold() {
        hold.release()
        dsHeld = false
        dsHeldFast = false
        dsHolding.value = false
    }

    fun reset() {
        endHold()
        dsTouchWanted.value = false
        dsMenuScreen.value = false
        dsMenuApp.value = false
        // Wide resets to true, matching its initial value.
        dsWideScene.value = true
        dsDark.value = false
        dsTouchBlank.value = false
        darkBefore = false
        touchFrames = 0
        menuFrames = 0
        appFrames = 0
        wideFrames = 0
        fadeSeen = false
        fadeFrames = 0
        litFrames = 0
    }
}
