/*
 * Captures a move's metrics, offsets, label placement and optional damage range, so that a
 * BoxScope slot can draw move details through moveInfoContent. The scope, Composer and int from
 * each call are appended after the ten stored values.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer

import com.garromex.app.companion.data.DamageRange
import com.garromex.app.companion.data.MoveView

class BattleControlsGen5Lambda33(val move: MoveView, val metrics: GbaTextMetrics, val offsetX: Float, val offsetY: Float, val flag: Boolean, val labelMetrics: GbaTextMetrics, val labelOffsetY: Float, val scale: G5, val range: DamageRange?, val isCritical: Boolean) : Function3<BoxScope, Composer, Int, Any?> {
	override fun invoke(p1: BoxScope, p2: Composer, p3: Int): Any? {
		return moveInfoContent(move, metrics, offsetX, offsetY, flag, labelMetrics, labelOffsetY, scale, range, isCritical, p1, p2, p3)
	}
}
