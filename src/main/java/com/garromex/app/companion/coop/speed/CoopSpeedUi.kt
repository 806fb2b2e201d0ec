package com.garromex.app.companion.coop.speed

/**
 * What the speed menu shows.
 *
 * The agreed [shared] speed is the headline; a partner's [asked] speed and whether we're [waitingFor] them sit below it, and a [notice] surfaces when there is something to tell the player.
 */
data class CoopSpeedUi(
    val shared: Int = 100,
    val picking: Boolean = false,
    val asked: Int? = null,
    val waitingFor: Int? = null,
    val notice: SpeedNotice? = null,
)
