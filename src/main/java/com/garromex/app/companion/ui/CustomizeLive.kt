package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide, observable record of the open Customize wizard.
 *
 * Compose reads [wizard]/[ended] as reactive state. [ended] is a monotonically bumped id, not a
 * boolean, so an observer keyed on it reruns exactly when a *new* end lands.
 */
object CustomizeLive {
    /** The open wizard, or null when it's closed. */
    var wizard: CustomizeWizard? by mutableStateOf(null)
        /**
         * Only begin and end can write these, so every change goes through them.
         */
        private set

    /** Bumps once per wizard end, so a consumer can react to "the wizard just closed" by id. */
    var ended: Int by mutableIntStateOf(0)
        private set

    /** Publishes the newly-open wizard. */
    fun begin(w: CustomizeWizard) { wizard = w }

    /** Clears the open wizard. A no-op if there was none, so a stray end can't fake a transition. */
    fun end() {
        // A second end in a row stops here, so ended rises once per close.
        if (wizard == null) return
        wizard = null
        ended++
    }
}
