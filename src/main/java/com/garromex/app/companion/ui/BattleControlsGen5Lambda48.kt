/*
 * Binds a button frame's bounds, offsets, start and end points and index for drawButtonFrame. Each
 * call adds a DrawScope and a caller-chosen Boolean, which are passed last, after the stored
 * values.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope

class BattleControlsGen5Lambda48(val flag: Boolean, val bounds: Rect, val offsetX: Float, val offsetY: Float, val startX: Float, val startY: Float, val index: Int, val scale: G5, val endX: Float, val endY: Float) : Function2<DrawScope, Boolean, Any?> {
	override fun invoke(p1: DrawScope, p2: Boolean): Any? {
		return drawButtonFrame(flag, bounds, offsetX, offsetY, startX, startY, index, scale, endX, endY, p1, p2)
	}
}
