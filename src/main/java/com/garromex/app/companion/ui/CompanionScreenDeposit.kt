package com.garromex.app.companion.ui

import com.garromex.app.companion.data.BoxesView

/** Deposits into the PC's current box. */
suspend fun depositCurrentBox(
    deposit: (Int) -> Unit,
    pcBoxes: BoxesView,
) {
    // Uses whichever box the passed view reports as current, with no range check here.
    deposit(pcBoxes.currentBox)
}
