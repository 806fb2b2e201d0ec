package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable

/**
 * Capture-free composable lambdas of the shared game screen, kept as shared singletons.
 */
internal object `ComposableSingletons$SharedGameScreenKt` {
    /**
     * All four lambdas here are empty, so each slot they fill gets no content.
     */
    internal val `lambda$_25808715` = @Composable {}

    internal val `lambda$_1865489925` = @Composable {}

    internal val `lambda$_1563645951` = @Composable {}

    internal val `lambda$1261614089` = @Composable {}
}
