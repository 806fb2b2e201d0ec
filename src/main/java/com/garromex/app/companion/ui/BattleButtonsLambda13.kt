/*
 * Stores nine values needed by buttonsBoxContent13. It exposes them as a three-argument function
 * taking a BoxWithConstraintsScope, a Composer and an Int, which fits where a BoxWithConstraints
 * content lambda of that shape is expected.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily

class BattleButtonsLambda13(
	private val primaryMetrics: GbaTextMetrics,
	private val secondaryMetrics: GbaTextMetrics,
	private val text: String,
	private val color: Color,
	private val background: Color,
	private val enabled: Boolean,
	private val size: Float,
	private val fontFamily: FontFamily,
	private val textMeasurer: TextMeasurer,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
	/**
	 * The scope argument becomes the `$this$BoxWithConstraints` receiver of buttonsBoxContent13,
	 * so the callee works against the constraints of whichever box invokes this object. Both text
	 * metrics and the TextMeasurer pass through as given.
	 */
	override fun invoke(
		p1: BoxWithConstraintsScope,
		p2: Composer,
		p3: Int,
	): Unit = buttonsBoxContent13(
		primaryMetrics = primaryMetrics,
		secondaryMetrics = secondaryMetrics,
		text = text,
		color = color,
		background = background,
		enabled = enabled,
		size = size,
		fontFamily = fontFamily,
		textMeasurer = textMeasurer,
		`$this$BoxWithConstraints` = p1,
		`$composer` = p2,
		`$changed` = p3
	)
}
