package com.garromex.app

import androidx.compose.runtime.State
import com.garromex.app.companion.coop.speed.CoopSpeedUi

// When linked, light the FF button while the shared speed is above 100.
internal suspend fun syncFastForward(
    linked: Boolean,
    activity: GarroMexActivity,
    ui: State<CoopSpeedUi>,
) {
    if (!linked) return
    // The touch controls may not be set up yet; then there is nothing to update.
    val controls = try { activity.touchControls } catch (e: UninitializedPropertyAccessException) { return }
    // Strictly greater: a shared speed of exactly 100 turns the FF button off, 101 turns it on.
    controls.ffOn = ui.value.shared > 100
}
