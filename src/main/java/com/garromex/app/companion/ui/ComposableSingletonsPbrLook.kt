package com.garromex.app.companion.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

/**
 * Capture-free composable lambdas of the PBR look, kept as shared singletons.
 */
internal object `ComposableSingletons$PbrLookKt` {
    /**
     * AnimatedVisibility content, so ProcessingBall enters and exits with that visibility's
     * transition.
     */
    internal val `lambda$550526000`: @Composable AnimatedVisibilityScope.() -> Unit = {
        ProcessingBall()
    }
}
