package com.garromex.app.companion.ui

import com.garromex.app.companion.data.save.TrainerBagEditor

// Callbacks of the PC edit overlays: they change bag stacks and held items,
// or move the overlay on to the next editing step.
private fun setStackQuantityToZero(state: PcBoxesState, editing: PcBoxesState.Editing) {
    // Throws ClassCastException unless the editor is a TrainerBagEditor and the overlay is a
    // Stack.
    state.edit { (it as TrainerBagEditor).setQuantity((editing as PcBoxesState.Editing.Stack).pocket, editing.index, 0) }
}

private fun setStackQuantity(state: PcBoxesState, editing: PcBoxesState.Editing, quantity: Long) {
    // toInt keeps only the low 32 bits, so 4294967297 becomes 1 and larger values may turn
    // negative.
    state.edit { (it as TrainerBagEditor).setQuantity((editing as PcBoxesState.Editing.Stack).pocket, editing.index, quantity.toInt()) }
}

private fun setNewStack(state: PcBoxesState, editing: PcBoxesState.Editing, index: Int) {
    // Only advances the overlay; the bag is unchanged here.
    state.editing = PcBoxesState.Editing.NewStack((editing as PcBoxesState.Editing.AddItem).pocket, index)
}

private fun addNewStackItem(state: PcBoxesState, editing: PcBoxesState.Editing, quantity: Long) {
    state.edit { (it as TrainerBagEditor).addItem((editing as PcBoxesState.Editing.NewStack).pocket, editing.item, quantity.toInt()) }
}

private fun setHeldItemAt(state: PcBoxesState, editing: PcBoxesState.Editing, index: Int) {
    state.edit { it.setHeldItem((editing as PcBoxesState.Editing.HeldItem).at, index) }
}
