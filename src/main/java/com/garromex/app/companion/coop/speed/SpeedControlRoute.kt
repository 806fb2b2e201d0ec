package com.garromex.app.companion.coop.speed

/** Shared routing for co-op speed controls. */
object SpeedControlRoute {
    /**
     * Whether a control event opens the speed picker: only a press while linked does.
     */
    fun opensPicker(control: SpeedControl, pressed: Boolean, linked: Boolean): Boolean {
        // The control is not consulted; every control routes the same way.
        return linked && pressed
    }
}
