/*
 * Holds a density, a size, a list, a MonView, offsets, metrics and an Int pair for monInfoContent,
 * and is invoked with a BoxWithConstraintsScope, a Composer and an int. Kotlin's Pair has
 * read-only fields, so its two ints stay as built for the life of this instance.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Density

import com.garromex.app.companion.data.MonView

class BattleControlsGen5Lambda37(val density: Density, val size: Float, val items: List<Any>, val flag: Boolean, val mon: MonView, val offsetX: Float, val isCritical: Boolean, val offsetY: Float, val metrics: GbaTextMetrics, val scale: G5, val pair: Pair<Int, Int>) : Function3<BoxWithConstraintsScope, Composer, Int, Any?> {
	override fun invoke(p1: BoxWithConstraintsScope, p2: Composer, p3: Int): Any? {
		return monInfoContent(density, size, items, flag, mon, offsetX, isCritical, offsetY, metrics, scale, pair, p1, p2, p3)
	}
}
