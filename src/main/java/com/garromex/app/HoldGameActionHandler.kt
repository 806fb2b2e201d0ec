/*
 * Forwards a hotkey action and its boolean flag unchanged to the activity's holdGameAction.
 */
package com.garromex.app

internal class HoldGameActionHandler(private val receiver: GarroMexActivity): (Hotkeys.Action, Boolean) -> Unit {
    override operator fun invoke(p1: Hotkeys.Action, p2: Boolean) {
        receiver.holdGameAction(p1, p2)
    }
}
