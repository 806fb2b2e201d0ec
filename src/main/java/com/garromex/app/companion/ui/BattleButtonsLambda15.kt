/*
 * Captures layout numbers and a composable that takes a Dp. Whenever this function object is
 * invoked, it forwards them with the BoxWithConstraints receiver to buttonsBoxContent15.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

class BattleButtonsLambda15(
	private val density: Density,
	private val spacing: Float,
	private val columns: Int,
	private val wrap: Boolean,
	private val padding: Float,
	private val rows: Int,
	private val weight: Float,
	private val content: @Composable (size: Dp) -> Unit,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
	/**
	 * The content lambda is handed on without being called here, so any Dp it receives is worked
	 * out inside buttonsBoxContent15. The Composer and Int pass through untouched.
	 */
	override fun invoke(
		p1: BoxWithConstraintsScope,
		p2: Composer,
		p3: Int,
	): Unit = buttonsBoxContent15(
		density = density,
		spacing = spacing,
		columns = columns,
		wrap = wrap,
		padding = padding,
		rows = rows,
		weight = weight,
		content = content,
		`$this$BoxWithConstraints` = p1,
		`$composer` = p2,
		`$changed` = p3
	)
}
