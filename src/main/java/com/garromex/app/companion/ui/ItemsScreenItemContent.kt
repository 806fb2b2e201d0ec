/*
 * Renders one list row by index, deriving its selected, favorite, marked and first flags and
 * passing them with two remembered click handlers to ItemRow. Both handlers set the caller-owned
 * item and key states together, and the action handler then moves focus to the action requester.
 * items and keys are read at the same index.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputModeManager
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.ItemView

// One bag or PC list row, with its select and action handlers.
private class ItemsScreenItemContent(
    private val items: List<ItemView>,
    private val keys: List<String>,
    private val pcView: Boolean,
    private val favorites: Set<String>,
    private val itemUse: ItemUse?,
    private val palette: BagPalette,
    private val metrics: GbaTextMetrics,
    private val inputModes: InputModeManager,
    private val selectedItemState: MutableState<ItemView?>,
    private val selectedKeyState: MutableState<String?>,
    private val actionFocus: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val rowKey = keys[index]
        // A key match alone is not enough, so when no item is set, no row is highlighted.
        val isSelected = selectedItemState.value != null && rowKey == selectedKeyState.value
        val isFavorite = !pcView && item.itemId in favorites
        val isMarked = !pcView && itemUse != null && itemUse.marked(item.itemId)
        // True only for row 0, and only while nothing is selected.
        val isFirst = selectedItemState.value == null && index == 0
        // Remembered so that recompositions reuse the same lambda until the item or key changes.
        val onSelect: () -> Unit = remember(inputModes, item, rowKey) {
            {
                selectedItemState.value = item
                selectedKeyState.value = rowKey
            }
        }
        val onAction: () -> Unit = remember(rowKey, inputModes, scope, item) {
            {
                selectedItemState.value = item
                selectedKeyState.value = rowKey
                // requestFocus throws IllegalStateException when the requester is not attached,
                // and ignoring it keeps the selection that was just made.
                try {
                    actionFocus.requestFocus()
                } catch (_: IllegalStateException) {
                }
            }
        }
        ItemRow(item, palette, metrics, isSelected, isFavorite, isMarked, onSelect, isFirst, onAction)
    }
}
