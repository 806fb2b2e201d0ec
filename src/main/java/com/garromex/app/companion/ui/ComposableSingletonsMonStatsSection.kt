package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Capture-free composable lambdas of the mon stats section, kept as shared singletons.
 */
internal object `ComposableSingletons$MonStatsSectionKt` {
    /**
     * Both RowScope lambdas in this object are empty, so either slot adds no children.
     */
    internal val `lambda$729550861`: @Composable RowScope.() -> Unit = {}

    internal val `lambda$597352739`: @Composable RowScope.() -> Unit = {}
}
