/*
 * Holds a fixed set of captured values as a (Composer, Int) -> Unit function object, so that
 * calling it renders buttonsContent10 with those values. It keeps no state beyond its constructor
 * parameters.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

class BattleButtonsLambda10(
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
	 * Each call passes every stored field by name. The Composer and Int it receives go on
	 * unchanged as `$composer` and `$changed`, and nothing is cached between calls.
	 */
	override fun invoke(
		p1: Composer,
		p2: Int,
	): Unit = buttonsContent10(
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
