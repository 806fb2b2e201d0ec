package com.garromex.app.game

/** Flight controls exposed by an emulator core. */
interface FlightCore {
    /** Upload flight placement words. */
    fun configureFlight(words: IntArray?)

    /** Mark the field areas that turn flight on when the player enters them. */
    fun setFlightArea(bits: ByteArray?)

    /** True when the field area changed onto an area marked by [setFlightArea]. */
    val flightAreaTurned: Boolean

    /** Set the direction string for the flight route. */
    fun setFlightRoute(directions: ByteArray): Int

    /** Take off. Returns one of the [FlightCore] result codes. */
    fun flightTakeOff(): Int

    /** Land. */
    fun flightLand()

    /** Current flight state code. */
    val flightState: Int

    /**
     * OK and IDLE share the value 0, so a code is only meaningful against the call that returned
     * it: a take-off result or a flight state.
     */
    companion object {
        const val OK = 0
        const val DISMOUNT = 4
        const val IDLE = 0
        const val NOT_NOW = -3
        const val NOT_ON_FOOT = -4
    }
}
