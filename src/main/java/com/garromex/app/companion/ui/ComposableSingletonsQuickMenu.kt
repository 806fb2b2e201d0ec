package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable

/**
 * Capture-free composable lambdas of the quick menu, kept as shared singletons.
 */
internal object `ComposableSingletons$QuickMenuKt` {
    /**
     * Empty content, so the slot filled with it renders nothing.
     */
    internal val `lambda$_2056622159` = @Composable {}
}
