/*
 * Holds one mission item's name and text addresses, key, icon and map section.
 */
package com.garromex.app.companion.data

data class MissionItem(
    val name: Long,
    val text: Long,
    val key: Int,
    val icon: Int,
    val mapsec: Int,
    val iconIsSpecies: Boolean,
    val keyIsSpecies: Boolean,
    val place: Long = 0,
)
