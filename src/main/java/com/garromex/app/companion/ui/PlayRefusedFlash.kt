package com.garromex.app.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Flashes fully on, then fades out over 1.4 s.
internal suspend fun playRefusedFlash(refused: Animatable<Float, AnimationVector1D>) {
    // Snapping first restarts at full strength, even if an earlier fade is still running.
    refused.snapTo(1f)
    refused.animateTo(0f, tween(1400))
}
