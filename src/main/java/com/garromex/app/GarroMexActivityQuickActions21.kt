/*
 * Forwards a Hotkeys event to the activity's handleHotkey.
 */
package com.garromex.app

private fun GarroMexActivity.quickActions21(p0: Hotkeys.Event) {
    handleHotkey(p0)
}
