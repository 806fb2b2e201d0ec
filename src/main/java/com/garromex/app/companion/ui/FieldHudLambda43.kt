/*
 * Holds the same twenty-seven field HUD values as FieldHudLambda41 but sends them, with the
 * Composer and Int it receives, to recomposeSkippedFieldHud instead of recomposeFieldHud.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import com.garromex.app.companion.FieldHudStyle
import com.garromex.app.companion.FlyAction
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.SnapshotView

class FieldHudLambda43(
    val view: SnapshotView,
    val visible: Boolean,
    val style: FieldHudStyle,
    val modifier: Modifier,
    val x: Int,
    val y: Int,
    val itemUse: ItemUse,
    val action: FlyAction,
    val onClick: () -> Unit,
    val onDismiss: () -> Unit,
    val selected: Boolean,
    val scale: Float,
    val bounds: Rect,
    val items: List<HudButton>,
    val extras: List<HudButton>,
    val panel: FieldHudPanel,
    val slot: Int,
    val range: Pair<*, *>,
    val count: Int,
    val onConfirm: () -> Unit,
    val onPick: (HudButton) -> Unit,
    val onHover: (Int) -> Unit,
    val onRelease: (Int?) -> Unit,
    val columns: Int,
    val rows: Int,
    val first: Int,
    val last: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        composerArg: Composer?,
        changedArg: Int,
    ) {
        // The argument list mirrors FieldHudLambda41 in order; keep both lists and both callees
        // aligned, since the Int fields x, y, slot, count, columns, rows, first and last can be
        // swapped without a compile error.
        recomposeSkippedFieldHud(
            view,
            visible,
            style,
            modifier,
            x,
            y,
            itemUse,
            action,
            onClick,
            onDismiss,
            selected,
            scale,
            bounds,
            items,
            extras,
            panel,
            slot,
            range,
            count,
            onConfirm,
            onPick,
            onHover,
            onRelease,
            columns,
            rows,
            first,
            last,
            composerArg,
            changedArg,
        )
    }
}
