package com.garromex.app

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/** Captures a DS shot once a second while the DS stage is on and the engine is running. */
internal suspend fun runDsStageCapture(
  activity: GarroMexActivity,
  engineState: State<EmulatorEngine?>,
) {
  // The first capture comes only after a one-second wait, not at start.
  delay(1_000)
  while (true) {
    val eng = engineState.value
    // A null engine, stage off or stopped engine skips this tick, and polling continues.
    if (eng != null && activity.dsStageOn && eng.running) when {
      activity.dsWide && eng.onField.value && !eng.dsTouchWanted.value &&
        !activity.dsWindowManual.value -> activity.dsShots.capture(true)
      // A floating wide layout gets no capture.
      activity.dsWide && Prefs(activity).dsLayout.floats -> Unit
      else -> activity.dsShots.capture(false)
    }
    delay(1_000)
  }
}
