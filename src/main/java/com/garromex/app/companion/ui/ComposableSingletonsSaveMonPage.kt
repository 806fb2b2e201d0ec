package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable

/**
 * Capture-free composable lambdas of the save mon page, kept as shared singletons.
 */
internal object `ComposableSingletons$SaveMonPageKt` {
    /**
     * Draws nothing, so the slot that receives it stays blank.
     */
    internal val `lambda$_15771362` = @Composable {}
}
