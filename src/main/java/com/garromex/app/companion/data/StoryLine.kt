/*
 * Pairs a Long text value with an Int mapsec.
 */
package com.garromex.app.companion.data

data class StoryLine(
    val text: Long,
    val mapsec: Int,
)
