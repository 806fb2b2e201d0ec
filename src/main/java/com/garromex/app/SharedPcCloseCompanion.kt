package com.garromex.app

/**
 * Closing is delegated to the activity each time this runs.
 */
private class SharedPcCloseCompanion(private val receiver: GarroMexActivity) : () -> Unit {
    override fun invoke() {
        receiver.closeCompanionWindow()
    }
}
