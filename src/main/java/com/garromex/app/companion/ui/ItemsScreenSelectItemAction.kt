/*
 * Selects an item and its key together, but only while the input mode is Keyboard.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import com.garromex.app.companion.data.ItemView

private class ItemsScreenSelectItemAction(private val inputModes: InputModeManager, private val item: ItemView, private val key: String, private val selectedItem: MutableState<ItemView?>, private val selectedKey: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // In any other input mode, the current selection stays unchanged.
        if (inputModes.inputMode == InputMode.Keyboard) {
            selectedItem.value = item
            selectedKey.value = key
        }
    }
}
