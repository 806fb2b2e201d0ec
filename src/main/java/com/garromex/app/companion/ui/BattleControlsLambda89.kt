/*
 * Keeps seven values and passes them to moveButtonContent in declaration order, followed by the
 * Composer and changed value it receives. outcome and range may be null and are passed on as they
 * are.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.DamageRange
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.TurnOutcome

class BattleControlsLambda89(
    @JvmField val color: Long,
    @JvmField val enabled: Boolean,
    @JvmField val move: MoveView,
    @JvmField val selected: Boolean,
    @JvmField val outcome: TurnOutcome?,
    @JvmField val range: DamageRange?,
    @JvmField val highlighted: Boolean
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(composer: Composer?, changed: Int?): Unit =
        moveButtonContent(color, enabled, move, selected, outcome, range, highlighted, composer, changed)
}
