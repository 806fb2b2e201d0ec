package com.garromex.app

internal class StopCoopSpeedRunOnEmu(private val receiver: GarroMexActivity) : (() -> Unit) -> Unit {
    /**
     * The action goes to the activity's runOnEmu instead of running here.
     */
    override fun invoke(action: () -> Unit) {
        receiver.runOnEmu(action)
    }
}
