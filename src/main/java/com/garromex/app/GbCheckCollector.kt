package com.garromex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/** Re-applies the Game Boy follower on the IO dispatcher for every emitted value.
 *  No-op for non-GB sessions. */
private class GbCheckCollector(
    private val activity: GarroMexActivity,
) : FlowCollector<Int> {
    /**
     * The emitted value is ignored; each emission only triggers a re-apply.
     */
    override suspend fun emit(value: Int) {
        if (!activity.romIsGameBoy) return
        // Collection waits for this IO call before taking the next value.
        withContext(Dispatchers.IO) { activity.applyGbFollower() }
    }
}
