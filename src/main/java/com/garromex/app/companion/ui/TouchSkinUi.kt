package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.companion.InstalledSkin
import com.garromex.app.companion.SkinSystem

/**
 * Skin picker and delete-flow UI state: the system being picked for, whether deleting is
 * on, the skin awaiting delete confirmation, and a notice.
 */
internal class TouchSkinUi {
    /**
     * null when no system is being picked.
     */
    var picking: SkinSystem? by mutableStateOf(null)
    var deleting by mutableStateOf(false)
    /**
     * null while no skin awaits confirmation.
     */
    var confirmDelete: InstalledSkin? by mutableStateOf(null)

    /** A notice as a pair of strings, or null when there is none. */
    var notice: Pair<String, String>? by mutableStateOf(null)
}
