package com.garromex.app.companion.ui

import androidx.compose.runtime.State

// Readers of Compose state used by the item row.
private fun readItemRowFlag(state: State<Boolean>): Boolean = state.value

/**
 * Returns the lambda current at read time, not later replacements.
 */
private fun readItemRowAction(state: State<() -> Unit>): () -> Unit = state.value
