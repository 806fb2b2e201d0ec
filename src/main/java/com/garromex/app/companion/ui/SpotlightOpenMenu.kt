/*
 * Sets the shared menu flag to true when called, so composables reading it recompose.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState

/** Opens the action menu. */
private class SpotlightOpenMenu(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = true }
}
