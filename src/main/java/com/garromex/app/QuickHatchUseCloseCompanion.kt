package com.garromex.app

/**
 * Each call closes the activity's companion window; holds no state itself.
 */
private class QuickHatchUseCloseCompanion(private val receiver: GarroMexActivity) : () -> Unit {
    override fun invoke() {
        receiver.closeCompanionWindow()
    }
}
