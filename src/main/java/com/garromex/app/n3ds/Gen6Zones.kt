package com.garromex.app.n3ds

/** Zone ids to place names: [zones] holds each zone's place-name index into [Gen6Text.places]. */
object Gen6Zones {

    /** The zone's place name, or "" when the zone, its index or the text is missing. */
    fun placeName(zones: IntArray?, text: Gen6Text?, zone: Int): String =
        zones?.getOrNull(zone)?.let { text?.places?.getOrNull(it) }.orEmpty()
}
