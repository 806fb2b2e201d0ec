package com.garromex.app.companion

/** A pop-up over the game: a notice, or progress towards an achievement. */
data class AchievementPopup(
    val kind: Kind,
    val title: String,
    val description: String,
) {
    enum class Kind { NOTICE, PROGRESS }
}
