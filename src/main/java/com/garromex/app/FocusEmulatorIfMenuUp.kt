package com.garromex.app

// While the menu is up, give keyboard focus back to the emulator view if it lost it.
internal suspend fun focusEmulatorIfMenuUp(menuUp: Boolean, activity: GarroMexActivity) {
    // Checking isFocused first skips requesting focus the view already holds.
    if (menuUp && !activity.view.isFocused) activity.view.requestFocus()
}
