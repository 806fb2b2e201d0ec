package com.garromex.app.companion.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

/**
 * Capture-free composable lambdas of the companion screen, kept as shared singletons.
 */
internal object `ComposableSingletons$CompanionScreenKt` {
    /**
     * AnimatedVisibility content, so PcBackdrop appears and disappears with that visibility's
     * transition.
     */
    internal val `lambda$142319498`: @Composable AnimatedVisibilityScope.() -> Unit = {
        PcBackdrop()
    }
}
