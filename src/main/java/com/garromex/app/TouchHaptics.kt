package com.garromex.app

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Tactile response for the on-screen controls. The user-facing level (0 = off, 1 = light,
 * 2 = medium, higher = strong) selects the pulse length and, where supported, its amplitude.
 */
object TouchHaptics {
  /** Immediate tactile ack on the overlay — a Vibrator one-shot pulse. */
  fun buzz(
    context: Context,
    level: Int,
  ) {
    // Level 0 or below means off. Anything above 2 gets the strongest pulse.
    if (level <= 0) return
    val vibrator = context.getSystemService(Vibrator::class.java) ?: return
    if (!vibrator.hasVibrator()) return
    val ms: Long
    val amp: Int
    when (level) {
      1 -> {
        ms = 14
        amp = 90
      }
      2 -> {
        ms = 22
        amp = 170
      }
      else -> {
        ms = 40
        amp = 255
      }
    }
    // Without amplitude control, only the pulse length tells the levels apart.
    val amplitude = if (vibrator.hasAmplitudeControl()) amp else VibrationEffect.DEFAULT_AMPLITUDE
    // Vibration failures are swallowed so they never break input handling.
    runCatching {
      vibrator.vibrate(VibrationEffect.createOneShot(ms, amplitude))
    }
  }
}
