package com.garromex.app

// Holds the display during screen fades: a hold starts when a fade begins while
// in flow, and ends once the screens have stayed lit long enough. A hold that
// stalls on an unchanging partial fade value or hits the time cap blocks new
// holds until the fade is over.
class DsTransitionHold {
    var holding = false
        private set
    var fast = false
        private set
    var frames = 0
        private set

    private var lastFade = 0
    private var stillFrames = 0
    private var lit = 0
    private var halfLit = 0
    private var blocked = false

    // Call once per frame; returns whether the frame should be held.
    fun step(fade: Int, state: Int, inFlow: Boolean, on: Boolean): Boolean {
        // Bits 15 and 16 of state; a fade counts as in progress only while both are set.
        val fadeA = (state shr 15) and 1 != 0
        val fadeB = (state shr 16) and 1 != 0
        val fading = fadeA && fadeB
        val start = (fade != 0) || fading
        val fastStart = (fade and 0xff) != 0 || fadeA

        // The block lifts on any frame with no fade, and this runs before the on check, so it also
        // lifts while off.
        if (!start) blocked = false
        if (!on) return release()

        if (!holding) {
            // A new hold also needs bit 2 of state clear. The starting frame is held but not
            // counted in frames.
            if (!blocked && inFlow && (state and 4) == 0 && start) {
                holding = true
                fast = fastStart
                frames = 0
                lit = 0; halfLit = 0
                lastFade = fade; stillFrames = 0
                return true
            }
            return false
        }

        // fast, once set during a hold, stays set until release.
        frames++
        if (fastStart) fast = true
        // Count frames on which a partial fade value repeats unchanged.
        val frozen = fade != 0 && fade == lastFade && partial(fade)
        // Example: fade 0x0808 repeated on 20 frames in a row releases the hold and blocks new
        // ones.
        stillFrames = if (frozen) stillFrames + 1 else 0
        lastFade = fade
        // Stalled or too long: give up on this fade cycle.
        if (stillFrames >= STILL_FRAMES || frames >= MAX_FRAMES) {
            blocked = true
            return release()
        }
        lit = if (fade == 0 && !fadeB) lit + 1 else 0
        halfLit = if (fade == 0 && !fading) halfLit + 1 else 0
        if (lit >= LIT_FRAMES || halfLit >= HALF_LIT_FRAMES) {
            return release()
        }
        return true
    }

    /**
     * Counters are left as they are; the next hold start resets them.
     */
    fun release(): Boolean {
        holding = false
        fast = false
        return false
    }

    // Partial = either byte of the fade value is between 1 and 15.
    private fun partial(fade: Int): Boolean =
        (fade and 0xff) in 1..15 || ((fade shr 8) and 0xff) in 1..15

    companion object {
        // Consecutive lit frames (no fade, bit 16 of the state clear) that end a hold.
        const val LIT_FRAMES = 12
        const val DRAW_EVERY = 4
        // Time cap on a hold in frames; hitting it blocks holding until the fade ends.
        const val MAX_FRAMES = 600
        // Frames a partial fade value may repeat unchanged before the hold gives up.
        const val STILL_FRAMES = 20
        // Consecutive frames with no fade and not both fade bits set that end a hold.
        const val HALF_LIT_FRAMES = 45
    }
}
