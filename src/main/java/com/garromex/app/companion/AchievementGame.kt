package com.garromex.app.companion

/** The game the achievements belong to, as the site identified it. */
data class AchievementGame(val id: Int, val title: String, val badgeUrl: String?)
