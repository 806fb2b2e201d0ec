package com.garromex.app.companion.ui

import com.garromex.app.companion.data.AreaMap
import com.garromex.app.companion.data.AreaMaps
import com.garromex.app.companion.data.AreaMarkers

/** A floor's markers; empty where they fail to load. */
fun AreaMap.MapId.loadAreaMarkers(): List<AreaMarkers.Marker> =
    runCatching { AreaMaps.markers(this) }.getOrElse { emptyList() }
