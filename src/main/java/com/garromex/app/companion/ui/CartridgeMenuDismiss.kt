/*
 * Closes a menu by setting its shared Boolean state to false.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState

internal class CartridgeMenuDismiss(private val menuState: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        menuState.value = false
    }
}
