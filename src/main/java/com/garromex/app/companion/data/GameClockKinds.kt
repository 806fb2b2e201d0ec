package com.garromex.app.companion.data

/**
 * Which games have an in-game clock, and which have seasons.
 */
object GameClockKinds {
    /**
     * Every kind except Gen 1 and PC games has a clock.
     */
    val GameKind.hasClock: Boolean get() = !this.isGen1() && !this.isPcGame

    val GameKind.hasSeasons: Boolean get() = this.isGen5()
}
