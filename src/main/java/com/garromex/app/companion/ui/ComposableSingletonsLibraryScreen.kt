package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Capture-free composable lambdas of the library screen, kept as shared singletons.
 */
internal object `ComposableSingletons$LibraryScreenKt` {
    /**
     * All four lambdas here are empty. The scoped ones add no children to their RowScope or
     * ColumnScope.
     */
    internal val `lambda$311349218` = @Composable {}

    internal val `lambda$_638654936`: @Composable RowScope.() -> Unit = {}

    internal val `lambda$1483090048` = @Composable {}

    internal val `lambda$646702608`: @Composable ColumnScope.() -> Unit = {}
}
