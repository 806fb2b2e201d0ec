/*
 * Keeps a mon slot's inputs, including two MonView values, the optional targetIndex and the
 * targets list, and forwards them with a Composer and an int to monSlotRecompose. A null
 * targetIndex is passed through as it is, and this class never reads or checks any field itself.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView

class BattleControlsGen5Lambda30(val scale: G5, val mon: MonView, val input: BattleInput, val isPlayer: Boolean, val isEnemy: Boolean, val offsetX: Float, val offsetY: Float, val index: Int, val mon1: MonView, val targetIndex: Int?, val targets: List<Any>, val rowIndex: Int, val columnIndex: Int, val changedBits: Int) : Function2<Composer, Int, Any?> {
	override fun invoke(p1: Composer, p2: Int): Any? {
		return monSlotRecompose(scale, mon, input, isPlayer, isEnemy, offsetX, offsetY, index, mon1, targetIndex, targets, rowIndex, columnIndex, changedBits, p1, p2)
	}
}
