package com.garromex.app.companion.ui

import com.garromex.app.companion.data.GuideRomSource
import com.garromex.app.companion.data.GuideTables
import com.garromex.app.companion.data.MapEncounters
import com.garromex.app.companion.data.SnapshotView

/**
 * Same current map as hereEncounters, but a null otherSet is passed on as is to encounters.
 */
internal suspend fun otherEncounters(
    live: GuideTables,
    snapshot: SnapshotView,
    otherSet: Int?,
): MapEncounters = GuideRomSource.encounters(live, snapshot.mapGroup, snapshot.mapNum, otherSet)
