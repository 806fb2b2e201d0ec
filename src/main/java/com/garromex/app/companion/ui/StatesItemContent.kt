/*
 * Renders one state-slot card for each lazy-grid cell. The grid calls the instance with a cell
 * index, and the code takes that slot from items, works out its status flags from the shared
 * deleting and confirming states, and passes them with remembered callbacks to SlotCard. Every
 * cell shares the same deleting, confirming and requests states, so a pending delete started in
 * one cell is seen by all of them.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

import com.garromex.app.companion.StateSlots

/** Grid cell content: one [SlotCard] per state slot. */
class StatesItemContent(
    private val items: List<StateSlots.Slot>,
    private val slots: StateSlots,
    private val metrics: GbaTextMetrics,
    private val smallMetrics: GbaTextMetrics,
    private val buttonMetrics: GbaTextMetrics,
    private val thumb: Dp,
    private val deleting: MutableState<Int?>,
    private val confirming: MutableState<Boolean>,
    private val requests: MutableState<Any?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val slot = items[index]
        // The slot's own index is compared with slots.currentIndex, not the grid position.
        val isCurrent = slot.index == slots.currentIndex
        val deletingIndex = deleting.value
        // deleting holds a slot index or null. With deleting = 3, only the slot whose index is 3
        // is marked as deleting, but every cell sees a pending delete.
        val isDeleting = deletingIndex == slot.index
        val hasPendingDelete = deletingIndex != null
        val hasPendingConfirm = confirming.value

        // remember keeps each callback across recompositions and rebuilds it only when one of its
        // keys changes, so SlotCard gets a stable lambda.
        val onDelete = remember(deleting, slot, confirming) {
            deleteAction(slot, deleting, confirming)
        }
        val onRequestConfirm = remember(confirming, slots, slot, requests, deleting) {
            confirmAction(slots, slot, confirming, requests, deleting)
        }
        val onRequestLoad = remember(slots, slot, requests) {
            requestAction(slots, slot, requests)
        }
        val onRequestClear = remember(slots, slot, requests) {
            clearAction(slots, slot, requests)
        }

        SlotCard(
            slot = slot,
            isCurrent = isCurrent,
            metrics = metrics,
            smallMetrics = smallMetrics,
            buttonMetrics = buttonMetrics,
            thumb = thumb,
            isDeleting = isDeleting,
            hasPendingDelete = hasPendingDelete,
            hasPendingConfirm = hasPendingConfirm,
            onDelete = onDelete,
            onRequestConfirm = onRequestConfirm,
            onRequestLoad = onRequestLoad,
            onRequestClear = onRequestClear,
        )
    }
}
