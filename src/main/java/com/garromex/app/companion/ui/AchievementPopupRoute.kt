package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Companion popups register probes here, and the popup over the game defers to them.
 */
object AchievementPopupRoute {
    /** Composable read of whether the popup is shown; by default always true. */
    var shownProbe: @Composable () -> (() -> Boolean) = { remember { { true } } }

    /**
     * Probes of every companion popup currently registered. Tracked as a set of probes
     * rather than a single flag, so several registered at once are all counted.
     */
    private val companions = linkedSetOf<() -> Boolean>()

    /**
     * In a set, the same lambda instance added twice counts once, and that instance is needed to
     * remove it.
     */
    fun add(shown: () -> Boolean) { companions.add(shown) }

    /**
     * Removing a probe that was never added does nothing.
     */
    fun remove(shown: () -> Boolean) { companions.remove(shown) }

    /** Whether any registered companion popup currently reports itself shown. */
    fun companionSeen(): Boolean = companions.any { it() }

    /**
     * Whether `shown` is the popup that should act. Over the game that is the case only
     * while no companion popup is shown; anywhere else it is `shown` itself.
     */
    fun takes(overGame: Boolean, shown: () -> Boolean): Boolean =
        if (overGame) !companionSeen() else shown()
}
