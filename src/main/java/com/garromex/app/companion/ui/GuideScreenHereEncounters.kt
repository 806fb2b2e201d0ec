/*
 * Fetches the wild encounters for the snapshot's current map (group and number) in the given wild
 * set, after a Pokédex lookup that runs only when a state is present.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.data.GuideRomSource
import com.garromex.app.companion.data.GuideTables
import com.garromex.app.companion.data.MapEncounters
import com.garromex.app.companion.data.PokedexSource
import com.garromex.app.companion.data.PokedexState
import com.garromex.app.companion.data.SnapshotView

internal suspend fun hereEncounters(
    dex: PokedexState?,
    live: GuideTables,
    snapshot: SnapshotView,
    wildSet: Int,
): MapEncounters? {
    // The lookup's result is not used.
    dex?.let { PokedexSource.nationalOf(it.tables, 1) }
    // Any result from GuideRomSource, null included, is returned unchanged.
    return GuideRomSource.encounters(live, snapshot.mapGroup, snapshot.mapNum, wildSet)
}
