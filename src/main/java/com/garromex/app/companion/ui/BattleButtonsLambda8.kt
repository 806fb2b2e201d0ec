/*
 * Turns sixteen captured text, style and click values into a (Composer, Int) -> Unit object whose
 * only work is to call buttonsContent8 with them.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

class BattleButtonsLambda8(
	private val text: String,
	private val size: Float,
	private val content: @Composable () -> Unit,
	private val color: Color,
	private val shadow: Color,
	private val metrics: GbaTextMetrics,
	private val lineHeight: Float,
	private val bold: Boolean,
	private val word: Gen5Word,
	private val enabled: Boolean,
	private val selected: Boolean,
	private val width: Float,
	private val onClick: () -> Unit,
	private val x: Int,
	private val y: Int,
	private val index: Int,
) : (Composer, Int) -> Unit {
	/**
	 * The fields and their order match BattleButtonsLambda10, with the call going to
	 * buttonsContent8 instead. onClick is passed on without being invoked, and the Composer and
	 * Int are forwarded unchanged.
	 */
	override fun invoke(
		p1: Composer,
		p2: Int,
	): Unit = buttonsContent8(
		text = text,
		size = size,
		content = content,
		color = color,
		shadow = shadow,
		metrics = metrics,
		lineHeight = lineHeight,
		bold = bold,
		word = word,
		enabled = enabled,
		selected = selected,
		width = width,
		onClick = onClick,
		x = x,
		y = y,
		index = index,
		`$composer` = p1,
		`$changed` = p2
	)
}
