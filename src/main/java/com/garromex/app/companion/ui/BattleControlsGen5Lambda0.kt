/*
 * Binds eight values once, so that a layout slot taking a BoxWithConstraintsScope, a Composer and
 * an int can later call measuredLabelContent with them. Each invoke passes the stored fields
 * first, then the three call arguments in their given order.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density

class BattleControlsGen5Lambda0(val scale: G5, val size: Float, val label: String, val density: Density, val fontFamily: FontFamily, val first: Long, val second: Long, val textMeasurer: TextMeasurer) : Function3<BoxWithConstraintsScope, Composer, Int, Any?> {
	override fun invoke(p1: BoxWithConstraintsScope, p2: Composer, p3: Int): Any? {
		return measuredLabelContent(scale, size, label, density, fontFamily, first, second, textMeasurer, p1, p2, p3)
	}
}
