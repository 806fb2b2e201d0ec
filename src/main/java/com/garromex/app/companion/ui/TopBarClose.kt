package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * The common top bar's close (×) button.
 *
 * [takers] counts the live top bars that are showing it.
 */
class TopBarClose(val onClose: () -> Unit) {
    /** How many top bars are currently showing their close button. */
    var takers by mutableIntStateOf(0)
}
