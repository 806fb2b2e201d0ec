/*
 * Fixes fourteen values at construction and, on each call with a Composer and changed value,
 * forwards them in declaration order to restartMoveButton.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.DamageRange
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.TurnOutcome

class BattleControlsLambda86(
    @JvmField val move: MoveView,
    @JvmField val input: BattleInput,
    @JvmField val slot: Int,
    @JvmField val enabled: Boolean,
    @JvmField val selected: Boolean,
    @JvmField val modifier: Modifier,
    @JvmField val active: Boolean,
    @JvmField val critical: Boolean,
    @JvmField val range: DamageRange?,
    @JvmField val highlighted: Boolean,
    @JvmField val outcome: TurnOutcome?,
    @JvmField val index: Int,
    @JvmField val columns: Int,
    @JvmField val count: Int
) : Function2<Composer?, Int?, Unit> {
    /**
     * range and outcome are nullable and go to restartMoveButton without a null check here. slot,
     * index, columns and count are all Int, and enabled, selected, active, critical and
     * highlighted are all Boolean. Their order must therefore match the callee exactly, since a
     * swap would not fail to compile.
     */
    override operator fun invoke(composer: Composer?, changed: Int?): Unit =
        restartMoveButton(
            move, input, slot, enabled, selected, modifier, active, critical, range, highlighted,
            outcome, index, columns, count, composer, changed
        )
}
