package com.garromex.app.companion

import com.garromex.app.companion.data.ItemView

/**
 * Input surface for driving a battle.
 */
interface BattleInput {
    /** A write is in flight; input should be disabled. */
    val busy: Boolean

    /**
     * False by default. Implementations that do not override it never report a silent game.
     */
    val gameSilent: Boolean get() = false

    /** A move was selected (0-based slot). */
    fun selectMove(moveIndex: Int)

    /** An action was selected (0-based slot). */
    fun selectAction(actionIndex: Int)

    /** Index the menu cursor rests on (0-based), or -1 when there is none. */
    val menuCursor: Int get() = -1

    val menuOnCompanion: Boolean get() = false

    /**
     * False by default, which matches the empty default of switchTo.
     */
    val canSwitch: Boolean get() = false

    /** Switch to the Pokémon with this personality. */
    fun switchTo(personality: Long) {}

    fun back()

    /**
     * No-op by default. This pairs with undoTurns defaulting to 0, so there is nothing to undo.
     */
    fun undoTurn() {}

    fun throwBall() {}

    /** Turns that can be undone right now; 0 means none. */
    val undoTurns: Int get() = 0

    /** Last ball, or null while none is known. */
    val lastBall: ItemView? get() = null
}
