/*
 * Holds a move, its text metrics, bounds, offsets and turn-result values, so that a BoxScope slot
 * can draw a move button's content through moveButtonContent. The outcome and range fields are
 * nullable and are forwarded as they are, so this class does no null handling of its own.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.geometry.Rect

import com.garromex.app.companion.data.DamageRange
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.TurnOutcome

class BattleControlsGen5Lambda23(val move: MoveView, val metrics: GbaTextMetrics, val bounds: Rect, val flag: Boolean, val scale: G5, val offsetX: Float, val offsetY: Float, val labelMetrics: GbaTextMetrics, val outcome: TurnOutcome?, val isCritical: Boolean, val isHit: Boolean, val range: DamageRange?) : Function3<BoxScope, Composer, Int, Any?> {
	override fun invoke(p1: BoxScope, p2: Composer, p3: Int): Any? {
		return moveButtonContent(move, metrics, bounds, flag, scale, offsetX, offsetY, labelMetrics, outcome, isCritical, isHit, range, p1, p2, p3)
	}
}
