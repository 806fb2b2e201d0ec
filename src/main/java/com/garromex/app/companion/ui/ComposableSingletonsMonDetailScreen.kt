package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Capture-free composable lambdas of the mon detail screen, kept as shared singletons.
 */
internal object `ComposableSingletons$MonDetailScreenKt` {
    /**
     * Empty RowScope content, so the receiving row lays out no children.
     */
    internal val `lambda$1672948809`: @Composable RowScope.() -> Unit = {}
}
