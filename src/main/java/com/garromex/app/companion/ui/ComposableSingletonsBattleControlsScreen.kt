/*
 * Supplies content for the battle control buttons: text labels that pass a translated word and a
 * fixed size to ButtonLabel, and a ProcessingBall slot.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.garromex.app.companion.i18n.tr

/**
 * Capture-free composable lambdas of the battle controls screen, kept as shared singletons.
 */
internal object `ComposableSingletons$BattleControlsScreenKt` {
    /**
     * This is the smallest label size here: 22.sp, against 24.sp for INFO and 34.sp for CANCEL and
     * BACK.
     */
    internal val `lambda$_803342974` = @Composable {
        ButtonLabel(
            tr("SUGGESTIONS"),
            22.sp,
        )
    }

    internal val `lambda$707590155` = @Composable {
        ButtonLabel(
            tr("INFO"),
            24.sp,
        )
    }

    /**
     * The receiver is AnimatedVisibilityScope, so the ball enters and exits with the transitions
     * of its enclosing animated block.
     */
    internal val `lambda$_217686381`: @Composable AnimatedVisibilityScope.() -> Unit = {
        ProcessingBall()
    }

    /**
     * CANCEL and BACK share the largest size, 34.sp.
     */
    internal val `lambda$_1319803385` = @Composable {
        ButtonLabel(
            tr("CANCEL"),
            34.sp,
        )
    }

    internal val `lambda$_1923570205` = @Composable {
        ButtonLabel(
            tr("BACK"),
            34.sp,
        )
    }
}
