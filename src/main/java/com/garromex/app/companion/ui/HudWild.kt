package com.garromex.app.companion.ui

// === The hud's wild surface ===
/** One entry of the walked-on map's encounter table, as the wild button shows it. */
data class HudWild(
    val method: String,
    val species: Int,
    val minLevel: Int,
    val maxLevel: Int,
    /** The slot's encounter rate, in percent. */
    val percent: Int,
    val seen: Boolean,
    val caught: Boolean,
    /** Optional display name and icon. */
    val name: String? = null,
    val icon: String? = null,
)
