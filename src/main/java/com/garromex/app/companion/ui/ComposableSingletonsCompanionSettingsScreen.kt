package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable

/**
 * Capture-free composable lambdas of the companion settings screen, kept as shared singletons.
 */
internal object `ComposableSingletons$CompanionSettingsScreenKt` {
    /**
     * Empty content, so the slot it fills renders nothing.
     */
    internal val `lambda$_2082536789` = @Composable {}

    internal val `lambda$1149826157` = @Composable {
        DiscordMark()
    }
}
