package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable

/**
 * Capture-free composable lambdas of the field HUD, kept as shared singletons.
 */
internal object `ComposableSingletons$FieldHudKt` {
    /**
     * Empty content, so whatever slot receives it draws nothing.
     */
    internal val `lambda$_1188692264` = @Composable {}
}
