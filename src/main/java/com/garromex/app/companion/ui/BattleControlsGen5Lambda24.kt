/*
 * Stores the full argument set of a move button, including the modifier and three trailing ints,
 * and replays it through moveButtonRecompose when called with a Composer and an int. Every value
 * is fixed at construction, so each call repeats the same inputs, and a changed move or selection
 * needs a new instance.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect

import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.DamageRange
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.TurnOutcome

class BattleControlsGen5Lambda24(val scale: G5, val bounds: Rect, val move: MoveView, val input: BattleInput, val index: Int, val flag: Boolean, val isCritical: Boolean, val isHit: Boolean, val range: DamageRange?, val isSelected: Boolean, val modifier: Modifier, val outcome: TurnOutcome?, val rowIndex: Int, val columnIndex: Int, val changedBits: Int) : Function2<Composer, Int, Any?> {
	override fun invoke(p1: Composer, p2: Int): Any? {
		// The stored rowIndex, columnIndex and changedBits go before the Composer and the call's
		// int, which keeps the fixed values apart from the per-call ones.
		return moveButtonRecompose(scale, bounds, move, input, index, flag, isCritical, isHit, range, isSelected, modifier, outcome, rowIndex, columnIndex, changedBits, p1, p2)
	}
}
