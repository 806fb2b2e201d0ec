package com.garromex.app

/**
 * Wrapper only: closing happens through the activity on each invoke.
 */
private class SharedItemUseCloseCompanion(private val receiver: GarroMexActivity) : () -> Unit {
    override fun invoke() {
        receiver.closeCompanionWindow()
    }
}
