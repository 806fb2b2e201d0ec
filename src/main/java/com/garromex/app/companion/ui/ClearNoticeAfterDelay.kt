/*
 * Waits three seconds, then clears the notice; cancelling during the wait skips the clear.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.coop.speed.CoopSpeedActions
import kotlinx.coroutines.delay

internal suspend fun clearNoticeAfterDelay(actions: CoopSpeedActions) {
    delay(3000L)
    actions.clearNotice()
}
