package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import com.garromex.app.companion.data.RomCategory

/**
 * Capture-free composable lambdas of the library mini preview, kept as shared singletons.
 */
internal object `ComposableSingletons$LibraryMiniPreviewKt` {
    /**
     * Ignores the game, the category, the Boolean and the callback. Each item draws nothing, and
     * the callback never runs.
     */
    internal val `lambda$1360916105`: @Composable (Pair<LibraryGame, RomCategory>, Boolean, () -> Unit) -> Unit =
        { _, _, _ -> }

    internal val `lambda$_1935562080` = @Composable {}

    internal val `lambda$799212173` = @Composable {}
}
