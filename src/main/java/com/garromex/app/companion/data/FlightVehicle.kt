/*
 * Maps a numeric vehicle id to its display label.
 */
package com.garromex.app.companion.data

/** Vehicle shown for flight; unknown ids fall back to BIRD. */
enum class FlightVehicle(val id: Int, val label: String) {
    BIRD(0, "BIRD"),
    BALLOON(1, "AIR BALLOON"),
    HELICOPTER(2, "HELICOPTER"),
    ZEPPELIN(3, "ZEPPELIN"),
    PLANE(4, "PLANE");

    /**
     * For example, of(7) or of(-1) yields BIRD.
     */
    companion object { fun of(id: Int) = entries.firstOrNull { it.id == id } ?: BIRD }
}
