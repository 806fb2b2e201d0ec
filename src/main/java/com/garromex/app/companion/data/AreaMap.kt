package com.garromex.app.companion.data

// CRC keying the area map tables currently in use
@Volatile
var activeAreaMapCrc: Long = 0L

/**
 * The volatile CRC is read once per call; the result is null when no tables match it.
 */
internal fun activeAreaMapTables(): AreaMapTables? = AREA_MAP_TABLES[activeAreaMapCrc]
