package com.garromex.app.companion.data

data class PcBox(
    val name: String,
    val wallpaper: Int,
    val mons: List<Mon>,
)
