package com.garromex.app.companion.ui

import com.garromex.app.companion.BattleInput

/** Inert battle input for previews; every action is ignored. */
internal class PreviewBattleInput : BattleInput {
    /**
     * Constant false: previews never report input as busy.
     */
    override val busy: Boolean = false

    override fun back() {}

    override fun selectAction(actionIndex: Int) {}

    override fun selectMove(moveIndex: Int) {}
}
