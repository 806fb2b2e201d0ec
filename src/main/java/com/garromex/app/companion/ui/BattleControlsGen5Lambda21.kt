/*
 * Bundles the values a Gen5 battle-control layout needs. When it is called with a
 * BoxWithConstraintsScope, a Composer and an Int, it hands all of them to gen5ControlsContent.
 * Every constructor value is kept in a read-only property, so each call of invoke reuses the same
 * values.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView
import kotlin.jvm.functions.Function3

class BattleControlsGen5Lambda21(
    val firstState: State<*>,
    val secondState: State<*>,
    val thirdState: State<*>,
    val page: Gen5Page,
    val isEnabled: Boolean,
    val pendingState: MutableState<*>,
    val moves: List<*>,
    val canSwitch: Boolean,
    val canFight: Boolean,
    val canUseItem: Boolean,
    val itemIndex: Int,
    val input: BattleInput,
    val party: List<*>,
    val activeMon: MonView,
    val showMoves: Boolean,
    val showParty: Boolean,
    val isForced: Boolean,
    val isLocked: Boolean,
    val onBack: () -> Unit,
    val onConfirm: () -> Unit,
    val selectedIndex: Int,
    val targetIndex: Int,
    val target: MonView,
    val extraMons: List<*>,
    val isDoubles: Boolean,
    val stateA: MutableState<*>,
    val stateB: MutableState<*>
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    /**
     * Passes the fields in declaration order, then scope, composer and changed as they came in.
     * Many neighbouring fields share a type (Boolean, Int, State), so a reordering would still
     * compile but pass the wrong values.
     */
    override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        gen5ControlsContent(
            firstState, secondState, thirdState, page, isEnabled, pendingState, moves, canSwitch, canFight,
            canUseItem, itemIndex, input, party, activeMon, showMoves, showParty, isForced, isLocked, onBack,
            onConfirm, selectedIndex, targetIndex, target, extraMons, isDoubles, stateA, stateB,
            scope, composer, changed
        )
    }
}
