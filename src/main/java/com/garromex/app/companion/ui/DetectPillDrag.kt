package com.garromex.app.companion.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import com.garromex.app.companion.data.LibraryView

/**
 * Long-press a pill to lift it, then drag it along the row to reorder it live: it swaps with a
 * neighbour once the finger passes that neighbour's centre.
 *
 * The drag position is not read off the moving pill; it is accumulated from [onDrag]'s deltas,
 * starting at the pill's centre.
 *
 * On release the new order is handed to [currentReorder] only if it differs from [currentViews].
 * Cancelling the drag restores [currentViews].
 */
internal suspend fun PointerInputScope.detectPillDrag(
    view: LibraryView,
    edges: SnapshotStateMap<LibraryView, IntRange>,
    haptics: HapticFeedback,
    dragging: MutableState<LibraryView?>,
    fingerX: MutableFloatState,
    settledAt: MutableFloatState,
    dragX: MutableFloatState,
    order: MutableState<List<LibraryView>>,
    currentViews: State<List<LibraryView>>,
    currentReorder: State<((List<LibraryView>) -> Unit)?>,
) {
    detectDragGesturesAfterLongPress(
        onDragStart = {
            dragging.value = view
            // Start the finger at the pill's centre.
            fingerX.floatValue = edges[view]?.let { (it.first + it.last) / 2f } ?: 0f
            // NaN: no swap has happened yet in this drag.
            settledAt.floatValue = Float.NaN
            dragX.floatValue = 0f
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        },
        onDragEnd = {
            dragging.value = null
            dragX.floatValue = 0f
            val reordered = order.value
            if (reordered != currentViews.value) currentReorder.value?.invoke(reordered)
        },
        onDragCancel = {
            dragging.value = null
            dragX.floatValue = 0f
            // Drop the half-dragged order.
            order.value = currentViews.value
        },
    ) { change, amount ->
        change.consume()
        // The finger position comes from the deltas because the pill's own edges jump with each
        // swap. This keeps it continuous across reorders.
        fingerX.floatValue += amount.x
        // Until the pill has been measured, only the finger position advances. There is no offset
        // and no swap.
        val own = edges[view] ?: return@detectDragGesturesAfterLongPress
        val mine = (own.first + own.last) / 2f
        // This is the offset from the pill's laid-out centre. When a swap moves the pill's slot
        // toward the finger, the offset shrinks by the same distance.
        dragX.floatValue = fingerX.floatValue - mine
        // After a swap, wait until the pill's measured centre has moved before swapping again.
        if (mine == settledAt.floatValue) return@detectDragGesturesAfterLongPress
        // Neighbours in the current order.
        val at = order.value.indexOf(view)
        val next = order.value.getOrNull(at + 1)?.let { edges[it] }
        val prev = order.value.getOrNull(at - 1)?.let { edges[it] }
        when {
            // Past the right neighbour's centre: move one slot right.
            next != null && fingerX.floatValue > (next.first + next.last) / 2f -> {
                // Removing first shifts the neighbour into slot at, so inserting at at + 1 puts
                // the pill after it. With B lifted, [A, B, C] becomes [A, C, B].
                order.value = order.value.toMutableList().apply { removeAt(at); add(at + 1, view) }
                // Remember the centre from before the swap. While edges still report it, later
                // events cannot swap again.
                settledAt.floatValue = mine
            }
            // Past the left neighbour's centre: move one slot left.
            prev != null && fingerX.floatValue < (prev.first + prev.last) / 2f -> {
                // With B lifted, [A, B, C] becomes [B, A, C].
                order.value = order.value.toMutableList().apply { removeAt(at); add(at - 1, view) }
                settledAt.floatValue = mine
            }
        }
    }
}
