package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable

/**
 * Capture-free composable lambdas of the setting rows, kept as shared singletons.
 */
internal object `ComposableSingletons$SettingRowsKt` {
    /**
     * Empty content, so the setting row gets nothing in this slot.
     */
    internal val `lambda$572998324` = @Composable {}
}
