/*
 * Captures fourteen values and, per call with a Composer and changed value, forwards them in
 * declaration order to restartMoveTile.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.DamageRange
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.TurnOutcome

class BattleControlsLambda90(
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
     * outcome and range are nullable and reach restartMoveTile unchecked. Five Boolean fields and
     * four Int fields (slot, index, columns, count) rely solely on argument position. Keeping the
     * field order identical to the callee's parameter list prevents silent value swaps.
     */
    override operator fun invoke(composer: Composer?, changed: Int?): Unit =
        restartMoveTile(
            move, input, slot, enabled, selected, modifier, active, critical, range, highlighted,
            outcome, index, columns, count, composer, changed
        )
}
