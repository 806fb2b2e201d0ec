package com.garromex.app

import com.garromex.app.companion.data.SnapshotView

import kotlinx.coroutines.flow.FlowCollector

/** Per-frame snapshot observer: forwards each snapshot to the look session. */
internal class SnapshotObserver(
    private val activity: GarroMexActivity,
) : FlowCollector<SnapshotView> {
    /**
     * Every emitted snapshot reaches the look session; none are filtered or skipped here.
     */
    override suspend fun emit(value: SnapshotView) {
        activity.lookSession.observe(value)
    }
}
