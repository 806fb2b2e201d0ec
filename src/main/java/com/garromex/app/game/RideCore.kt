package com.garromex.app.game

/** Core operations for the ride overlay. */
interface RideCore {
    /** Shows or hides the ride. */
    fun showRide(on: Boolean)

    /** Hands the core the ride's frames and palette, with the frame width. */
    fun setRide(frames: ByteArray?, palette: ByteArray?, width: Int)

}
