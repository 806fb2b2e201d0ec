/*
 * Captures a fly button's offset, metrics, width, enabled flag, view, click handler and FlyAction,
 * and forwards them, followed by the call's Modifier, Composer and Int, to flyButtonContent.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.FlyAction
import com.garromex.app.companion.data.SnapshotView

class FieldHudLambda68(
    val x: Float,
    val metrics: GbaTextMetrics,
    val width: Float,
    val enabled: Boolean,
    val view: SnapshotView,
    val onClick: () -> Unit,
    val action: FlyAction,
) : Function3<Modifier, Composer?, Int, Unit> {
    override fun invoke(
        modifierArg: Modifier,
        composerArg: Composer?,
        changedArg: Int,
    ) {
        // x and width are both Float, so their order must match the callee.
        flyButtonContent(
            x,
            metrics,
            width,
            enabled,
            view,
            onClick,
            action,
            modifierArg,
            composerArg,
            changedArg,
        )
    }
}
