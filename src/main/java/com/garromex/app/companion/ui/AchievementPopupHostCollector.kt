/*
 * Collects achievement popups into a shared queue and signals a waiting consumer through the wake
 * channel. A popup is dropped unless AchievementPopupRoute.takes accepts this host for overGame
 * and shown.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.AchievementPopup
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

private class AchievementPopupHostCollector<T>(
    private val overGame: Boolean,
    private val shown: () -> Boolean,
    private val queue: MutableList<AchievementPopup>,
    private val wake: Channel<Unit>,
) : FlowCollector<AchievementPopup> {
    override suspend fun emit(value: AchievementPopup) {
        if (!AchievementPopupRoute.takes(overGame, shown)) return
        if (value.kind == AchievementPopup.Kind.PROGRESS) {
            // A new progress popup replaces queued progress popups with the same title, so only
            // the latest one waits.
            queue.removeAll { it.kind == value.kind && it.title == value.title }
        }
        queue += value
        // trySend never suspends, and its result is ignored here.
        wake.trySend(Unit)
    }
}
