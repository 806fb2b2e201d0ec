/*
 * Collects eighteen values, several of them Compose State holders, and exposes them as a
 * BoxWithConstraints content function. When invoked, it calls buttonsBoxContent4 with the box
 * scope, Composer and Int it is given.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.SnapshotView

/**
 * Several inputs arrive twice: items with itemsState, expanded with expandedState, and pressed
 * with pressedState. The plain fields are frozen when the object is built. The State holders are
 * forwarded as objects, so the callee can read their value at the moment it runs, and
 * expandedState, being a MutableState, can also be written.
 */
class BattleButtonsLambda4(
	private val density: Density,
	private val bounds: Rect,
	private val spacing: Float,
	private val isEnabled: Boolean,
	private val index: Int,
	private val input: BattleInput?,
	private val focusable: Boolean,
	private val snapshot: SnapshotView,
	private val items: List<Boolean>,
	private val itemsState: State<List<Boolean>>,
	private val rowCount: Int,
	private val columnCount: Int,
	private val metrics: GbaTextMetrics,
	private val expanded: Boolean,
	private val expandedState: MutableState<Boolean>,
	private val visibleState: State<Boolean>,
	private val pressed: Boolean,
	private val pressedState: State<Boolean?>,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
	/**
	 * No State value is read here. Every holder is passed on unread, leaving all reads and writes
	 * to buttonsBoxContent4.
	 */
	override fun invoke(
		p1: BoxWithConstraintsScope,
		p2: Composer,
		p3: Int,
	): Unit = buttonsBoxContent4(
		density = density,
		bounds = bounds,
		spacing = spacing,
		isEnabled = isEnabled,
		index = index,
		input = input,
		focusable = focusable,
		snapshot = snapshot,
		items = items,
		itemsState = itemsState,
		rowCount = rowCount,
		columnCount = columnCount,
		metrics = metrics,
		expanded = expanded,
		expandedState = expandedState,
		visibleState = visibleState,
		pressed = pressed,
		pressedState = pressedState,
		`$this$BoxWithConstraints` = p1,
		`$composer` = p2,
		`$changed` = p3
	)
}
