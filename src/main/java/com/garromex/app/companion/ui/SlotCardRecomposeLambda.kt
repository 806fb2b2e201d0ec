/*
 * Captures one slot card's fifteen arguments, including ratio, rowIndex and columnIndex but no
 * onSave, as fields, so the call can be passed around as a single Function2<Composer, Int, Unit>
 * value.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.StateSlots

/** Composable lambda that passes its captured values on to slotCardRecompose. */
class SlotCardRecomposeLambda(
    val slot: StateSlots.Slot,
    val selected: Boolean,
    val metrics: GbaTextMetrics,
    val titleMetrics: GbaTextMetrics,
    val countMetrics: GbaTextMetrics,
    val ratio: Float,
    val loading: Boolean,
    val enabled: Boolean,
    val flag: Boolean,
    val onClick: () -> Unit,
    val onLongPress: () -> Unit,
    val onLoad: () -> Unit,
    val onDelete: () -> Unit,
    val rowIndex: Int,
    val columnIndex: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards the fields in declared order with p1 and p2 last, so any change to
     * slotCardRecompose's parameters must be mirrored here.
     */
    override fun invoke(
        p1: Composer,
        p2: Int
    ): Unit = slotCardRecompose(slot, selected, metrics, titleMetrics, countMetrics, ratio, loading, enabled, flag, onClick, onLongPress, onLoad, onDelete, rowIndex, columnIndex, p1, p2)
}
