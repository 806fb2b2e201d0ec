package com.garromex.app.companion.ui

import com.garromex.app.companion.data.MapTiles

/** A chosen map: its region, tiles, name, optional dungeon and map section (-1 when none). */
internal data class MapSelection(
    val region: Int,
    val tiles: List<MapTiles>,
    val name: String,
    val dungeon: String?,
    val mapsec: Int = -1
)
