package com.garromex.app

import com.garromex.app.companion.GameFlight

/**
 * No caching here: every invoke returns the activity's current flight object.
 */
private class SharedFlyGameFlight(private val receiver: GarroMexActivity) : () -> GameFlight {
    override fun invoke(): GameFlight {
        return receiver.gameFlight()
    }
}
