/*
 * Reads currentBox from the given boxes view and passes it to deposit.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.data.BoxesView

internal suspend fun depositCurrentBox(deposit: (Int) -> Unit, pcBoxes: BoxesView) {
    deposit(pcBoxes.currentBox)
}
