/*
 * Bundles the state and callbacks of an item sheet and, when its content slot is invoked with a
 * Modifier, a Composer and an Int, passes everything to itemSheetContent. selected, expanded,
 * confirmed and showPanel are held as MutableState objects, so writes made by the sheet reach any
 * other holder of the same objects.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.SnapshotView

class FieldHudLambda20(
    val baseModifier: Modifier,
    val size: Float,
    val metrics: GbaTextMetrics,
    val onClick: () -> Unit,
    val enabled: Boolean,
    val itemView: ItemView,
    val ink: HudInk,
    val slots: List<HudButtonSlot>,
    val selected: MutableState<HudButton?>,
    val entries: List<HudButton>,
    val expanded: MutableState<Boolean>,
    val onSelect: (HudButton) -> Unit,
    val labelMetrics: GbaTextMetrics,
    val itemUse: ItemUse,
    val confirmed: MutableState<Boolean>,
    val showPanel: MutableState<Boolean>,
    val view: SnapshotView,
) : Function3<Modifier, Composer?, Int, Unit> {
    override fun invoke(
        modifierArg: Modifier,
        composerArg: Composer?,
        changedArg: Int,
    ) {
        // expanded, confirmed and showPanel are all MutableState<Boolean>, and metrics and
        // labelMetrics share a type, so positions must match itemSheetContent exactly or values
        // swap silently.
        itemSheetContent(
            baseModifier,
            size,
            metrics,
            onClick,
            enabled,
            itemView,
            ink,
            slots,
            selected,
            entries,
            expanded,
            onSelect,
            labelMetrics,
            itemUse,
            confirmed,
            showPanel,
            view,
            modifierArg,
            composerArg,
            changedArg,
        )
    }
}
