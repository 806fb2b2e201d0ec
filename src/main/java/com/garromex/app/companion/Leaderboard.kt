package com.garromex.app.companion

/**
 * One leaderboard of the loaded game; [format] is the site's score format in upper case, [section]
 * the heading of its list group (empty where the site's list gives none).
 */
data class Leaderboard(
    val id: Int,
    val title: String,
    val description: String,
    val format: String,
    val lowerIsBetter: Boolean,
    val section: String = "",
)
