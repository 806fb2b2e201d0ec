package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.companion.coop.speed.CoopSpeedActions
import com.garromex.app.companion.coop.speed.CoopSpeedUi

/**
 * Tracks which speed panel holds the d-pad and where its cursor sits.
 */
class CoopSpeedKeys {
    /** Which panel, if either, is taking the d-pad. */
    private enum class Mode { NONE, PICK, ASK }

    var cursor by mutableIntStateOf(0)
        private set
    private var mode = Mode.NONE

    /** Called once, on the transition INTO a panel. */
    var onTakeKeys: () -> Unit = {}

    /**
     * ASK takes priority, so a pending request overrides an open picker.
     */
    private fun modeOf(ui: CoopSpeedUi) = when {
        ui.asked != null -> Mode.ASK
        ui.picking -> Mode.PICK
        else -> Mode.NONE
    }

    fun takesKeys(ui: CoopSpeedUi) = modeOf(ui) != Mode.NONE

    /** Called whenever the ui changes, including from [key] below. */
    fun sync(ui: CoopSpeedUi) {
        val next = modeOf(ui)
        val was = mode
        // The cursor resets only on a mode change, so repeated syncs keep the user's position.
        if (next == was) return
        mode = next
        // This fires only when entering from NONE, not on a PICK to ASK switch.
        if (was == Mode.NONE) onTakeKeys()
        cursor = when (next) {
            // indexOf gives -1 when the shared value is not a row, so the cursor falls back to 0.
            Mode.PICK -> coopSpeedRows(ui.shared).indexOf(ui.shared).coerceAtLeast(0)
            Mode.ASK -> 1 // starts on the accept option
            Mode.NONE -> 0
        }
    }

    /**
     * One routed key while a panel holds the keys; returns false when no panel holds them.
     */
    fun key(ui: CoopSpeedUi, k: MenuKey, actions: CoopSpeedActions): Boolean {
        // Syncing first makes the mode reflect this ui even if no sync ran after it changed.
        sync(ui)
        when (mode) {
            Mode.PICK -> {
                val rows = coopSpeedRows(ui.shared) // rows + the trailing CANCEL
                // With 3 rows, n is 4, and cursor 3 is CANCEL, which getOrNull maps to closing the
                // picker.
                val n = rows.size + 1
                when (k) {
                    // Adding n keeps the value non-negative, so UP from 0 wraps to n - 1.
                    MenuKey.UP -> cursor = (cursor - 1 + n) % n
                    MenuKey.DOWN -> cursor = (cursor + 1) % n
                    MenuKey.A -> rows.getOrNull(cursor)?.let(actions::request) ?: actions.closePicker()
                    MenuKey.B -> actions.closePicker()
                    else -> Unit
                }
            }
            Mode.ASK -> when (k) {
                // Any direction flips the cursor between 0 and 1.
                MenuKey.UP, MenuKey.DOWN, MenuKey.LEFT, MenuKey.RIGHT -> cursor = 1 - cursor
                MenuKey.A -> if (cursor == 1) actions.accept() else actions.decline()
                MenuKey.B -> actions.decline()
                else -> Unit
            }
            Mode.NONE -> return false
        }
        return true
    }
}
