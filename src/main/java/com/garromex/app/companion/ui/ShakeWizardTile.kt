package com.garromex.app.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Damped side-to-side shake, 45 ms per step, settling at rest.
internal suspend fun shakeWizardTile(shake: Animatable<Float, AnimationVector1D>) {
    // Swing falls 1, 0.7, 0.35. Six 45 ms steps run in sequence, 270 ms in all.
    for (target in listOf(1f, -1f, 0.7f, -0.7f, 0.35f, 0f)) {
        shake.animateTo(target, tween(45))
    }
}
