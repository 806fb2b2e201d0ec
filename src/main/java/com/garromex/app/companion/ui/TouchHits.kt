package com.garromex.app.companion.ui

/**
 * One frame's touch result for a companion: the held keys [held], the held
 * dpad directions [dpad], and the claimed-touch mask [skin].
 */
class TouchHits(
    val held: Int,
    val dpad: Int,
    /** bit n = touch index n consumed this frame. */
    val skin: Long,
) {
    /**
     * Long has 64 bits, so only touch indices 0 to 63 fit in skin.
     */
    companion object {
        /** Nothing held, nothing claimed. */
        val NONE = TouchHits(0, 0, 0)
    }
}
