package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.companion.i18n.tr

/**
 * State of a link session: formation, starting, play and teardown are separate
 * phases.
 */
class LinkPlayFlow<T : Any> {
    val setup = LinkSetupFlow<T>()

    enum class Phase { SETUP, STARTING, PLAYING, CLOSING }

    var phase by mutableStateOf(Phase.SETUP)
        private set
    var confirmingLeave by mutableStateOf(false)
        private set
    private var exitAfterClose = false

    /** Message shown to the user after a failure. */
    var notice by mutableStateOf<String?>(null)

    /**
     * Returns null unless in SETUP with at least two games. Clearing the picker drops any pending
     * scan, and the copy keeps the started list fixed if setup changes later.
     */
    fun beginStart(): List<T>? {
        if (phase != Phase.SETUP || !setup.canStart) return null
        setup.clearPicker()
        phase = Phase.STARTING
        return setup.slots.toList()
    }

    fun opened() {
        if (phase == Phase.STARTING) phase = Phase.PLAYING
    }

    fun startFailed(
        message: String = tr("The games couldn't be started. Check that each one is a GBA game that opens on its own."),
        close: (() -> Unit)? = null
    ) {
        // Failures reported after PLAYING or CLOSING are ignored so they cannot reset the phase.
        if (phase != Phase.STARTING) return
        notice = message
        if (close != null) {
            // With a close callback the phase waits in CLOSING until closed() returns it to SETUP.
            phase = Phase.CLOSING
            close()
        } else {
            phase = Phase.SETUP
        }
    }

    /** Reports a failure of a running link. */
    fun fault() {
        if (phase == Phase.PLAYING) {
            notice = tr("The link stopped. Leave and start it again; your saves are safe.")
        }
    }

    /** System back leaves setup, or toggles the leave confirmation while playing. */
    fun back(exit: () -> Unit) {
        when (phase) {
            Phase.SETUP -> exit()
            Phase.PLAYING -> confirmingLeave = !confirmingLeave
            Phase.STARTING, Phase.CLOSING -> Unit
        }
    }

    fun requestLeave() {
        if (phase == Phase.PLAYING) confirmingLeave = true
    }

    fun dismissLeave() {
        confirmingLeave = false
    }

    fun leave(close: () -> Unit) {
        if (phase == Phase.PLAYING && confirmingLeave) {
            confirmingLeave = false
            // Lets closed() tell a user's leave apart from the close after a failed start.
            exitAfterClose = true
            phase = Phase.CLOSING
            close()
        }
    }

    /** Resets to setup; returns true when a requested leave closed with all saves finished. */
    fun closed(savesFinished: Boolean): Boolean {
        if (phase != Phase.CLOSING) return false
        val exit = exitAfterClose
        exitAfterClose = false
        phase = Phase.SETUP
        if (!savesFinished) {
            notice = tr("Couldn't finish updating the games' resume files.")
        }
        // A close after a failed start never asks to exit, even when saves finished.
        return savesFinished && exit
    }
}
