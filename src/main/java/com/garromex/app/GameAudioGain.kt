package com.garromex.app

/**
 * The game-volume/mute → gain decision. Full stop when muted; otherwise a
 * quadratic taper (gain = v²) of the volume clamped to 0..100 percent.
 */
fun gameAudioGain(percent: Int, muted: Boolean): Float {
    if (muted) return 0f
    // Out-of-range percents clamp, so the gain stays within 0..1.
    val v = percent.coerceIn(0, 100) / 100f
    // Example: 50 percent gives 0.25.
    return v * v
}
