/*
 * Runs a co-op game's shutdown steps so each happens once. The battle-restore result is cached
 * until resume clears it. Terminate stops the endpoint and then detaches, and it detaches even if
 * stopping throws.
 */
package com.garromex.app.companion.coop

/**
 * Closes a co-op game once.
 *
 * The endpoint is stopped before the game is detached.
 */
internal class CoopGameShutdown(
    private val restoreBattle: () -> Boolean,
    private val resumeBattles: () -> Unit,
    private val stopEndpoint: () -> Unit,
    private val detachGame: () -> Unit,
) {
    private var restored: Boolean? = null
    var detached = false
        private set

    fun stopBattle(): Boolean {
        // Later calls reuse the first result, so restoreBattle runs once per resume cycle.
        if (restored == null) restored = restoreBattle()
        return restored == true
    }

    fun saveIfRestored(save: () -> Boolean): Boolean = stopBattle() && save()

    fun resume() {
        // Once detached, resume leaves the cached result in place.
        if (detached) return
        restored = null
        resumeBattles()
    }

    fun terminate(): Boolean {
        val stopped = stopBattle()
        if (!detached) try {
            stopEndpoint()
        } finally {
            detachAfterEndpointStop()
        }
        return stopped
    }

    fun detachAfterEndpointStop() {
        if (detached) return
        detached = true
        detachGame()
    }
}
