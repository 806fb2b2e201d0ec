package com.garromex.app.companion.ui

import com.garromex.app.companion.data.GuideRomSource
import com.garromex.app.companion.data.GuideTables
import com.garromex.app.companion.data.MapEncounters
import com.garromex.app.companion.data.PokedexSource
import com.garromex.app.companion.data.SnapshotView

/** The live encounter read: the encounters of the snapshot's current map group/num
 *  and [wildSet], taken from the [live] tables. */
internal suspend fun fieldHudWildRead(
  snapshot: SnapshotView,
  live: GuideTables,
  wildSet: Int,
): MapEncounters? {
  val snapDex = snapshot.pokedex
  if (snapDex != null) PokedexSource.nationalOf(snapDex.tables, 1)
  // Encounters come from the live tables, looked up by the snapshot's map group, map number and
  // the given wild set.
  return GuideRomSource.encounters(live, snapshot.mapGroup, snapshot.mapNum, wildSet)
}
