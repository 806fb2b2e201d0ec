/*
 * Captures a row's view, position, width, click handler and index range and passes them, plus the
 * incoming Composer and Int, to recomposeSnapshotRow on every call.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.data.SnapshotView

class FieldHudLambda104(
    val view: SnapshotView,
    val x: Int,
    val y: Int,
    val textMetrics: GbaTextMetrics,
    val modifier: Modifier,
    val width: Int,
    val onClick: () -> Unit,
    val startIndex: Int,
    val endIndex: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        composerArg: Composer?,
        changedArg: Int,
    ) {
        // x, y, width, startIndex and endIndex are all Int, so their order must match the callee
        // exactly.
        recomposeSnapshotRow(
            view,
            x,
            y,
            textMetrics,
            modifier,
            width,
            onClick,
            startIndex,
            endIndex,
            composerArg,
            changedArg,
        )
    }
}
