/*
 * Holds the actions behind the PC edit overlays and the layout of a numeric amount picker. Each
 * action casts the overlay's Editing value to the kind it expects. It then either applies a change
 * through state.edit or, when adding an item, replaces the AddItem step with a NewStack step. The
 * picker keeps its text in a MutableState owned by the caller, which also passes in current and
 * enabled. The buttons rewrite that text, and OK hands current back through onConfirm.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.data.save.TrainerBagEditor
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tk

// Callbacks of the PC edit overlays: they change bag stacks and held items,
// or move the overlay on to the next editing step.
private fun setStackQuantityToZero(state: PcBoxesState, editing: PcBoxesState.Editing) {
    // Zeroes the stack at the Stack step's pocket and index; a different Editing kind, or an
    // editor that is not a TrainerBagEditor, makes the cast throw.
    state.edit { (it as TrainerBagEditor).setQuantity((editing as PcBoxesState.Editing.Stack).pocket, editing.index, 0) }
}

private fun setStackQuantity(state: PcBoxesState, editing: PcBoxesState.Editing, quantity: Long) {
    // toInt keeps only the low 32 bits of the Long, so the picker's max must stay within Int range
    // for the stored quantity to match.
    state.edit { (it as TrainerBagEditor).setQuantity((editing as PcBoxesState.Editing.Stack).pocket, editing.index, quantity.toInt()) }
}

private fun setNewStack(state: PcBoxesState, editing: PcBoxesState.Editing, index: Int) {
    // Changes no save data; it only moves the overlay from AddItem to NewStack, carrying the
    // pocket over along with the chosen index.
    state.editing = PcBoxesState.Editing.NewStack((editing as PcBoxesState.Editing.AddItem).pocket, index)
}

private fun addNewStackItem(state: PcBoxesState, editing: PcBoxesState.Editing, quantity: Long) {
    // Adds editing.item to the pocket recorded by the NewStack step, with the same Long-to-Int
    // narrowing as setStackQuantity.
    state.edit { (it as TrainerBagEditor).addItem((editing as PcBoxesState.Editing.NewStack).pocket, editing.item, quantity.toInt()) }
}

private fun setHeldItemAt(state: PcBoxesState, editing: PcBoxesState.Editing, index: Int) {
    // Needs no TrainerBagEditor cast, because setHeldItem is called on the editor as passed to
    // edit.
    state.edit { it.setHeldItem((editing as PcBoxesState.Editing.HeldItem).at, index) }
}

// Content of the AmountPicker: a title, a value field and the
// min, step, max, remove, cancel and confirm buttons.
@Composable
private fun AmountPickerContent(
    title: String,
    metrics: GbaTextMetrics,
    unit: Float,
    state: MutableState<String>,
    max: Long,
    min: Long,
    steps: List<Long>,
    current: Long?,
    initial: Long,
    enabled: Boolean,
    onRemove: (() -> Unit)?,
    onCancel: () -> Unit,
    onConfirm: (Long) -> Unit,
) {
    // The weights split the row evenly, into thirds when onRemove is given and halves when it is
    // not.
    @Composable
    fun RowScope.KeyRowPickerButtons() {
        if (onRemove != null) {
            OptionButton(tk("REMOVE"), metrics, onRemove, Modifier.weight(1f))
        }
        OptionButton(tk("CANCEL"), metrics, onCancel, Modifier.weight(1f))
        // OK does nothing while current is null, even if enabled is true.
        OptionButton(
            text = tk("OK"),
            metrics = metrics,
            onClick = { if (current != null) onConfirm(current) },
            modifier = Modifier.weight(1f),
            primary = true,
            enabled = enabled,
        )
    }

    Column(
        horizontalAlignment = Alignment.Start,
    ) {
        // Closing the title window runs onCancel, the same as the CANCEL button.
        OptionTitleWindow(title, metrics, onClose = onCancel)
        Spacer(modifier = Modifier.height((4f * unit).dp))
        OptionListWindow(
            metrics = metrics,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                modifier = Modifier.padding((4f * unit).dp),
                verticalArrangement = Arrangement.spacedBy((4f * unit).dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Only the digit count is capped, for example 3 digits when max is 999, so typing
                // "12a34" leaves "123".
                OptionTextField(
                    value = state.value,
                    onValueChange = { value ->
                        // Keep digits only, no longer than the maximum's digit count
                        state.value = value.filter(Char::isDigit).take(max.toString().length)
                    },
                    metrics = metrics,
                    singleLine = true,
                )
                Row(
                    modifier = Modifier.Companion,
                    horizontalArrangement = Arrangement.spacedBy((4f * unit).dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OptionButton(
                        text = tk("MIN"),
                        metrics = metrics,
                        onClick = { state.value = min.toString() },
                        modifier = Modifier.weight(1f),
                    )
                    // The minus row is reversed so that it mirrors the plus row: with steps [1,
                    // 10] it reads MIN, -10, -1, and the plus row reads +1, +10, MAX.
                    steps.asReversed().forEach { step ->
                        OptionButton(
                            text = "-$step",
                            metrics = metrics,
                            onClick = {
                                val value = ((current ?: initial) - step).coerceAtLeast(min).coerceAtMost(max)
                                state.value = value.toString()
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                Row(
                    modifier = Modifier.Companion,
                    horizontalArrangement = Arrangement.spacedBy((4f * unit).dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    steps.forEach { step ->
                        OptionButton(
                            text = "+$step",
                            metrics = metrics,
                            onClick = {
                                val value = ((current ?: initial) + step).coerceAtLeast(min).coerceAtMost(max)
                                state.value = value.toString()
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    OptionButton(
                        text = tk("MAX"),
                        metrics = metrics,
                        onClick = { state.value = max.toString() },
                        modifier = Modifier.weight(1f),
                    )
                }
                Row(
                    modifier = Modifier.Companion,
                    horizontalArrangement = Arrangement.spacedBy((4f * unit).dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    KeyRowPickerButtons()
                }
            }
        }
    }
}
