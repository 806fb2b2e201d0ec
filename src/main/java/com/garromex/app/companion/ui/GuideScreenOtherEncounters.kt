package com.garromex.app.companion.ui

import com.garromex.app.companion.data.GuideRomSource
import com.garromex.app.companion.data.GuideTables
import com.garromex.app.companion.data.MapEncounters
import com.garromex.app.companion.data.SnapshotView

/**
 * Same current map as hereEncounters, in the other set; null where there is no other set.
 */
internal suspend fun otherEncounters(
    live: GuideTables,
    snapshot: SnapshotView,
    otherSet: Int?,
): MapEncounters? = otherSet?.let { GuideRomSource.encounters(live, snapshot.mapGroup, snapshot.mapNum, it) }
