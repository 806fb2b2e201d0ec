package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Capture-free composable lambdas of the GBA menu, kept as shared singletons.
 */
internal object `ComposableSingletons$GbaMenuKt` {
    /**
     * Empty RowScope content, so the receiving row gets no children.
     */
    internal val `lambda$_1481148127`: @Composable RowScope.() -> Unit = {}
}
