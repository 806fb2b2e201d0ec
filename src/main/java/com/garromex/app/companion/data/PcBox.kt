package com.garromex.app.companion.data

/** One PC box: its slots in order, null for an empty slot. */
data class PcBox(
    val name: String,
    val wallpaper: Int,
    val mons: List<Mon?>,
)
