/*
 * Stores a label button's size, text, LabelColors, state flags, a content lambda and an onClick
 * callback, and replays them through labelButtonRecompose with each Composer and int. The content
 * lambda is typed with three Any parameters, so what it receives is decided entirely by
 * labelButtonRecompose.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

class BattleControlsGen5Lambda50(val scale: G5, val width: Float, val height: Float, val index: Int, val label: String, val colors: LabelColors, val flag: Boolean, val isCritical: Boolean, val isHit: Boolean, val isSelected: Boolean, val offsetX: Float, val offsetY: Float, val content: Function3<Any, Any, Any, Unit>, val onClick: () -> Unit, val rowIndex: Int, val columnIndex: Int, val changedBits: Int) : Function2<Composer, Int, Any?> {
	override fun invoke(p1: Composer, p2: Int): Any? {
		return labelButtonRecompose(scale, width, height, index, label, colors, flag, isCritical, isHit, isSelected, offsetX, offsetY, content, onClick, rowIndex, columnIndex, changedBits, p1, p2)
	}
}
