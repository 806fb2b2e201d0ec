/*
 * Watches snapshot views and re-applies the Game Boy follower on the IO dispatcher only when the
 * lead species differs from the value stored on the activity.
 */
package com.garromex.app

import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.SnapshotView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/** Re-sync the Game Boy follower whenever the first non-egg party member's species
 *  (1..251, otherwise none) changes. */
private class GbFollowerCollector(
    private val activity: GarroMexActivity,
) : FlowCollector<SnapshotView> {
    override suspend fun emit(view: SnapshotView) {
        if (!activity.romIsGameBoy) return
        val lead = view.party.firstOrNull { !it.isEgg }
            ?.species?.takeIf { it in 1..251 }
        // A null lead (no valid member) compared with a stored null also returns early, so nothing
        // is reapplied.
        if (lead == activity.gbFollowerLead) return
        activity.gbFollowerLead = lead
        withContext(Dispatchers.IO) { activity.applyGbFollower() }
    }
}
