/*
 * Forwards each quick action unchanged to the activity's runQuickAction, returning nothing.
 */
package com.garromex.app

import com.garromex.app.companion.QuickAction

internal class RunQuickActionHandler(private val receiver: GarroMexActivity): (QuickAction) -> Unit {
    override operator fun invoke(p1: QuickAction) {
        receiver.runQuickAction(p1)
    }
}
