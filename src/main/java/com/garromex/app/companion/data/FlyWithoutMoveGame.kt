package com.garromex.app.companion.data

/**
 * Whether the fly-without-move mechanic is currently active in the game.
 */
object FlyWithoutMoveGame {
    /**
     * Volatile so a change made on one thread is seen at once by readers on other threads.
     */
    @Volatile
    var active: Boolean = false
}
