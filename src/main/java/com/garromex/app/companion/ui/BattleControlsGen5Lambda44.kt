/*
 * Replays a move row's inputs, including the nullable range, isEnabled and the onSelect callback,
 * into moveRowRecompose for a given Composer and int. The stored modifier is passed through
 * unchanged, so any layout or click behaviour it carries takes effect only where moveRowRecompose
 * applies it.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.garromex.app.companion.data.DamageRange
import com.garromex.app.companion.data.MoveView

class BattleControlsGen5Lambda44(val move: MoveView, val offsetX: Float, val offsetY: Float, val flag: Boolean, val isCritical: Boolean, val isHit: Boolean, val isSelected: Boolean, val modifier: Modifier, val range: DamageRange?, val isEnabled: Boolean, val onSelect: () -> Unit, val rowIndex: Int, val columnIndex: Int, val changedBits: Int) : Function2<Composer, Int, Any?> {
	override fun invoke(p1: Composer, p2: Int): Any? {
		return moveRowRecompose(move, offsetX, offsetY, flag, isCritical, isHit, isSelected, modifier, range, isEnabled, onSelect, rowIndex, columnIndex, changedBits, p1, p2)
	}
}
