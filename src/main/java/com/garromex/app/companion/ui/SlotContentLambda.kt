/*
 * Captures fifteen slot arguments, including width, height and onSave but no ratio or row and
 * column indices, as fields, so the slotContent call can be passed on as one Function2<Composer,
 * Int, Unit> value.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.StateSlots

/** Composable lambda that passes its captured values on to slotContent. */
class SlotContentLambda(
    val metrics: GbaTextMetrics,
    val width: Float,
    val height: Float,
    val slot: StateSlots.Slot,
    val titleMetrics: GbaTextMetrics,
    val selected: Boolean,
    val loading: Boolean,
    val enabled: Boolean,
    val countMetrics: GbaTextMetrics,
    val onClick: () -> Unit,
    val flag: Boolean,
    val onLongPress: () -> Unit,
    val onLoad: () -> Unit,
    val onDelete: () -> Unit,
    val onSave: () -> Unit,
) : Function2<Composer, Int, Unit> {
    /**
     * Adds no logic of its own and keeps the declared field order with p1 and p2 last, which must
     * match slotContent's parameter list.
     */
    override fun invoke(
        p1: Composer,
        p2: Int
    ): Unit = slotContent(metrics, width, height, slot, titleMetrics, selected, loading, enabled, countMetrics, onClick, flag, onLongPress, onLoad, onDelete, onSave, p1, p2)
}
