package com.garromex.app

import com.garromex.app.companion.data.SnapshotView

import kotlinx.coroutines.flow.FlowCollector

/** Keeps the DS bottom screen in step with the snapshot's battle input state.
 *  Skipped for 3DS ROMs. */
internal class SyncBottomCollector(
    private val activity: GarroMexActivity,
) : FlowCollector<SnapshotView> {
    override suspend fun emit(view: SnapshotView) {
        // Runs on every snapshot, even when the battle input state has not changed.
        if (!activity.romIs3ds) {
            activity.syncDsBottomForBattle(view.battleInputState)
        }
    }
}
