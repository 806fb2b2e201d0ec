package com.garromex.app.companion.ui

import com.garromex.app.companion.data.AreaMap
import com.garromex.app.companion.data.AreaMaps

/** The playable area for this map, or null when it fails to load. */
fun AreaMap.MapId.playerArea(): AreaMap.Area? = runCatching { AreaMaps.area(this) }.getOrNull()
