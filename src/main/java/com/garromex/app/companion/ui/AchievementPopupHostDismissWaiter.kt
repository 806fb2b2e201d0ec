/*
 * Suspends until one value arrives on the dismiss channel, ignoring the given scope; each call
 * consumes one signal.
 */
package com.garromex.app.companion.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

private class AchievementPopupHostDismissWaiter(private val dismiss: Channel<Unit>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = dismiss.receive()
}
