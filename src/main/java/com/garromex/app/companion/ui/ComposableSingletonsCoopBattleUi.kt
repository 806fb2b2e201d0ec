package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import com.garromex.app.companion.i18n.tr

/**
 * Capture-free composable lambdas of the co-op battle UI, kept as shared singletons.
 */
internal object `ComposableSingletons$CoopBattleUiKt` {
    /**
     * Uses the caller's GbaTextMetrics, so this fixed link-drop message gets the same text metrics
     * as other messages.
     */
    internal val `lambda$_1701136800`: @Composable (GbaTextMetrics) -> Unit = { metrics ->
        CoopMessage(
            text = tr("The link dropped. The battle goes on when it is back."),
            m = metrics,
        )
    }
}
