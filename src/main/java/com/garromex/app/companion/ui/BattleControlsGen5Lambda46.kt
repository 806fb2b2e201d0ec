/*
 * Bundles gauge geometry, a list, a MonView and two flags so that a draw callback can paint
 * through drawMonGauge. It takes only a DrawScope, so no Composer is involved and it runs wherever
 * drawing is done.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

import com.garromex.app.companion.data.MonView

class BattleControlsGen5Lambda46(val offsetX: Float, val offsetY: Float, val radius: Float, val items: List<Any>, val flag: Boolean, val mon: MonView, val startX: Float, val startY: Float, val endX: Float, val endY: Float, val strokeWidth: Float, val isCritical: Boolean) : Function1<DrawScope, Any?> {
	override fun invoke(p1: DrawScope): Any? {
		return drawMonGauge(offsetX, offsetY, radius, items, flag, mon, startX, startY, endX, endY, strokeWidth, isCritical, p1)
	}
}
