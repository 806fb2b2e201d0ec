/*
 * Sets the shared menu flag to false when called, so composables reading it recompose.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState

/** Closes the action menu. */
private class SpotlightCloseMenu(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = false }
}
