package com.garromex.app.companion.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Capture-free composable lambdas of the Gen 5 battle controls, kept as shared singletons.
 */
internal object `ComposableSingletons$BattleControlsGen5Kt` {
    /**
     * Its receiver is AnimatedVisibilityScope, so ProcessingBall enters and leaves with the
     * surrounding transition.
     */
    internal val `lambda$274064597`: @Composable AnimatedVisibilityScope.() -> Unit = {
        ProcessingBall()
    }

    /**
     * Empty BoxScope content, so the box gets no children.
     */
    internal val `lambda$1159821515`: @Composable BoxScope.() -> Unit = {}
}
