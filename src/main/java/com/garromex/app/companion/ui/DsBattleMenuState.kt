package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Cursor and callbacks of the DS-style battle menu, driven one key at a
 * time through [key].
 */
internal class DsBattleMenuState {
    /** 0 closed, 2 the move grid, any other value the action menu. */
    var mode by mutableIntStateOf(0)

    /** Cursor on the action menu. */
    var actionCursor by mutableIntStateOf(0)

    /** Cursor on the 2x2 move grid. */
    var moveCursor by mutableIntStateOf(0)
    /**
     * Lead the move grid was last opened for; openMoves compares it by equality to decide whether
     * to keep the cursor.
     */
    var moveFor: Any? = null

    /** True when the action menu uses the X/Y layout instead of the 2x2 grid. */
    internal var xy = false

    /** Whether an action index may be picked. */
    var actionEnabled: (Int) -> Boolean = { true }

    /** Whether a move slot may be picked. */
    var moveEnabled: (Int) -> Boolean = { true }

    // Called when an action or a move is picked, and when B closes the move grid.
    var pickAction: (Int) -> Unit = {}
    var pickMove: (Int) -> Unit = {}
    var back: () -> Unit = {}

    /** Opens the move grid for [lead]: the cursor goes back to 0 unless
     *  the same lead is shown again and the cursor is still below [count]. */
    fun openMoves(lead: Any?, count: Int) {
        // A null lead always resets the cursor; so does a cursor past the list, e.g. count 3 with
        // cursor 3.
        if (lead == null || moveFor != lead || moveCursor >= count) moveCursor = 0
        moveFor = lead
    }

    /** Handles one key while the menu is open. Returns false when the menu
     *  is closed or the key is not one the menu uses. Arrows move within
     *  the 2x2 grid without wrapping; a disabled move slot blocks the
     *  cursor. A picks the enabled item under the cursor, B closes the
     *  move grid. */
    fun key(k: MenuKey): Boolean {
        val open = mode
        if (open == 0) return false
        val moves = open == 2
        val idx = if (moves) moveCursor else actionCursor
        // The X/Y action menu: 0 sits on top, the bottom row 1, 3, 2 is
        // walked with LEFT/RIGHT without wrapping. B does nothing here.
        if (xy && !moves) {
            // LEFT from 3 gives 1 and RIGHT from 3 gives 2; RIGHT from 2 clamps at the row end and
            // stays on 2.
            val rowCursors = listOf(1, 3, 2)
            fun rowMove(di: Int) {
                val to =
                    rowCursors[(rowCursors.indexOf(idx) + di).coerceIn(0, rowCursors.size - 1)]
                if (actionEnabled(to)) actionCursor = to
            }
            when (k) {
                MenuKey.UP -> actionCursor = 0
                // DOWN from the top lands on 3, the middle of the bottom row.
                MenuKey.DOWN -> if (idx == 0) actionCursor = 3
                MenuKey.LEFT -> if (idx != 0) rowMove(-1)
                MenuKey.RIGHT -> if (idx != 0) rowMove(1)
                MenuKey.A -> if (actionEnabled(idx)) pickAction(idx)
                MenuKey.B -> Unit
                else -> return false
            }
            return true
        }
        when (k) {
            // idx % 2 is the column and idx - idx % 2 the row start: from 3, UP gives 1, LEFT
            // gives 2, and RIGHT stays on 3.
            MenuKey.UP -> keyTo(idx, moves, 0 + idx % 2)
            MenuKey.DOWN -> keyTo(idx, moves, 2 + idx % 2)
            MenuKey.LEFT -> keyTo(idx, moves, idx - idx % 2)
            MenuKey.RIGHT -> keyTo(idx, moves, idx - idx % 2 + 1)
            MenuKey.A -> if (moves) {
                if (moveEnabled(idx)) pickMove(idx)
            } else {
                if (actionEnabled(idx)) pickAction(idx)
            }
            // B on the action menu does nothing but is still reported as handled.
            MenuKey.B -> if (moves) back()
            else -> return false
        }
        return true
    }

    /** Moves the cursor from [idx] to [to]; on the move grid a disabled
     *  slot keeps the cursor where it is. */
    private fun keyTo(idx: Int, moves: Boolean, to: Int) {
        if (to == idx) return
        // Only the move grid checks enablement; cursor moves on the action menu never call
        // actionEnabled.
        if (moves && !moveEnabled(to)) return
        if (moves) moveCursor = to else actionCursor = to
    }
}
