package com.garromex.app.companion

import com.garromex.app.companion.data.RideOn
import com.garromex.app.game.RideCore

/**
 * Draws the player-on-a-ride while in the field, and hides it otherwise.
 *
 * The rider's frames are only sent to the core when the sprite changes.
 */
class GameRide(private val core: RideCore) {
    private var sent: RideOn.Sprite? = null
    private var shown = false
    private var frames = 0

    /** Call once a frame. */
    fun step(field: Boolean, sprite: RideOn.Sprite?) {
        // Compared by identity; a null sprite sends null frames and width 32.
        if (sprite !== sent) {
            core.setRide(sprite?.frames, sprite?.pal, sprite?.width ?: 32)
            sent = sprite
        }
        // Sent on every change, and re-sent every 60 frames while shown.
        val want = field && sprite != null
        // Short-circuit means the counter only advances on unchanged frames while shown, e.g. a
        // re-send on the 60th such frame.
        if (want != shown || want && ++frames % 60 == 0) {
            core.showRide(want)
            shown = want
        }
    }

    /**
     * Clearing sent makes the next step resend the sprite to the core.
     */
    fun reset() {
        sent = null
        shown = false
        frames = 0
    }
}
