/*
 * Holds ready-made content slots for the app pages: an empty slot, plus slots that each draw a
 * CoffeeCup, DiscordMark or SiteDaisy icon.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable

/**
 * Capture-free composable lambdas of the app pages, kept as shared singletons.
 */
internal object `ComposableSingletons$AppPagesKt` {
    /**
     * Empty slot; it emits no UI.
     */
    internal val `lambda$2039957101` = @Composable {}

    internal val `lambda$_1124166953` = @Composable {
        CoffeeCup()
    }

    internal val `lambda$_969697536` = @Composable {
        DiscordMark()
    }

    internal val `lambda$_22530593` = @Composable {
        SiteDaisy()
    }

    /**
     * Same body as the first CoffeeCup slot, but a separate value.
     */
    internal val `lambda$1968243267` = @Composable {
        CoffeeCup()
    }

    internal val `lambda$_543308358` = @Composable {
        DiscordMark()
    }

    internal val `lambda$_1111280581` = @Composable {
        SiteDaisy()
    }
}
