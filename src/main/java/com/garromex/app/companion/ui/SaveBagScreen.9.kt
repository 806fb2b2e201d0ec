package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState

/** Steps the amount picker's value down by [amount]. */
private fun amountPickerDecrement(amount: Long, current: Long?, low: Long, high: Long, stepSize: Long, state: MutableState<String>) {
    // Decrement reuses the shared step routine by negating amount, so both directions go through
    // one code path.
    amountPickerStep(current, low, high, stepSize, state, -amount)
}

/** Steps the amount picker's value up by [amount]. */
private fun amountPickerIncrement(amount: Long, current: Long?, low: Long, high: Long, stepSize: Long, state: MutableState<String>) {
    amountPickerStep(current, low, high, stepSize, state, amount)
}

private fun namePickerOnChange(state: MutableState<String>, s: String) { state.value = s }

private fun searchOverlayOnChange(state: MutableState<String>, s: String) { state.value = s }

/**
 * Stores the typed text as is, with no parsing or range check here.
 */
private fun amountPickerOnChange(state: MutableState<String>, s: String) { state.value = s }
