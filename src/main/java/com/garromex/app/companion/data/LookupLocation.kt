package com.garromex.app.companion.data

import com.garromex.app.companion.i18n.tr

/**
 * The place a MAPSEC index names in the running game, as a snapshot shows it: the section's name,
 * its region map and its box on that map (as [buildSnapshotView] reads them). An index the game's
 * table does not hold reads as an unknown area.
 */
fun lookupLocation(mapsec: Int): LocationView {
    val sec = activeMapSecData[mapsec]
    return LocationView(
        sec?.name ?: tr("Unknown area ({0})", mapsec), sec?.region?.let { activeRegionMapImages.getOrNull(it) },
        sec?.x ?: 0, sec?.y ?: 0, sec?.w ?: 0, sec?.h ?: 0,
    )
}
