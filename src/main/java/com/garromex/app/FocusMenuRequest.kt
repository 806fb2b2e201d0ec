package com.garromex.app

/**
 * When the menu is up, moves key focus to the game view.
 */
fun focusMenuRequest(menuUp: Boolean, activity: GarroMexActivity) { if (menuUp) {
        // Only request focus when the view doesn't already have it.
        if (!activity.view.isFocused) activity.view.requestFocus()
    } }
