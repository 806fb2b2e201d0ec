/*
 * Forwards each hotkey event unchanged to the activity's handleHotkey.
 */
package com.garromex.app

internal class HandleHotkeyHandler(private val receiver: GarroMexActivity): (Hotkeys.Event) -> Unit {
    override operator fun invoke(p1: Hotkeys.Event) {
        receiver.handleHotkey(p1)
    }
}
