/*
 * Click handler that toggles an item's selection, which is held as an ItemView and its key in
 * shared MutableState, so both are set together.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import com.garromex.app.companion.data.ItemView

private class ItemsScreenActivateAction(private val key: String, private val inputModes: InputModeManager, private val itemsScope: LazyItemScope, private val item: ItemView, private val selectedItem: MutableState<ItemView?>, private val selectedKey: MutableState<String?>, private val actionFocus: FocusRequester) : () -> Unit {
    override fun invoke() {
        // A second activation counts only when both an item is selected and the keys match.
        if (selectedItem.value != null && key == selectedKey.value) {
            if (inputModes.inputMode == InputMode.Keyboard) {
                // Keyboard users keep the selection and move focus to the action; runCatching
                // absorbs a failed focus request.
                runCatching { actionFocus.requestFocus() }
            } else {
                selectedItem.value = null
            }
        } else {
            selectedItem.value = item
            selectedKey.value = key
        }
    }
}
