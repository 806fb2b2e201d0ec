/*
 * Captures the HUD overlay's layout inputs, animation progress, callbacks and shared state, and
 * forwards them with the incoming Composer and Int to fieldHudOverlayContent. Unlike
 * FieldHudLambda41 and FieldHudLambda43, selection and expansion arrive here as MutableState
 * objects (selected, expanded, pending, hovered, focused) rather than plain values, so the overlay
 * can change them and the change is visible through the same objects elsewhere; progress is a
 * read-only State<Float>.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import com.garromex.app.companion.FieldHudStyle
import com.garromex.app.companion.FlyAction
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.SnapshotView

class FieldHudLambda42(
    val modifier: Modifier,
    val progress: State<Float>,
    val density: Density,
    val bounds: Rect,
    val labelDensity: Density,
    val style: FieldHudStyle,
    val visible: Boolean,
    val view: SnapshotView,
    val action: FlyAction,
    val itemUse: ItemUse,
    val items: List<HudButton>,
    val scale: Float,
    val x: Int,
    val y: Int,
    val onClick: () -> Unit,
    val onDismiss: () -> Unit,
    val onConfirm: () -> Unit,
    val selected: MutableState<HudButton>,
    val expanded: MutableState<Boolean>,
    val pending: MutableState<Boolean>,
    val hovered: MutableState<Int?>,
    val slot: Int,
    val onPick: (HudButton) -> Unit,
    val extras: List<HudButton>,
    val enabled: Boolean,
    val alpha: Float,
    val focused: MutableState<Boolean>,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        composerArg: Composer?,
        changedArg: Int,
    ) {
        // density and labelDensity are both Density, and expanded, pending and focused are all
        // MutableState<Boolean>, so argument order must match fieldHudOverlayContent exactly.
        fieldHudOverlayContent(
            modifier,
            progress,
            density,
            bounds,
            labelDensity,
            style,
            visible,
            view,
            action,
            itemUse,
            items,
            scale,
            x,
            y,
            onClick,
            onDismiss,
            onConfirm,
            selected,
            expanded,
            pending,
            hovered,
            slot,
            onPick,
            extras,
            enabled,
            alpha,
            focused,
            composerArg,
            changedArg,
        )
    }
}
