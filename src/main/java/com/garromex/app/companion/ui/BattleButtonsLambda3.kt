/*
 * Packages sixteen values about a button window, its snapshot and an index range into a (Composer,
 * Int) -> Unit object that calls buttonsContent3 with them when run. BattleButtonsLambda5 has the
 * identical parameter list but targets buttonsContent5, so a field changed here does not change
 * that class.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.BattleStyle
import com.garromex.app.companion.data.SnapshotView

class BattleButtonsLambda3(
	private val snapshot: SnapshotView,
	private val selectable: Boolean,
	private val input: BattleInput?,
	private val focused: Boolean,
	private val modifier: Modifier?,
	private val bounds: Rect,
	private val left: Int,
	private val top: Int,
	private val onSelect: (BattleButtonsWindow) -> Unit,
	private val window: BattleButtonsWindow,
	private val style: BattleStyle,
	private val items: List<Boolean>,
	private val expanded: Boolean,
	private val startIndex: Int,
	private val endIndex: Int,
	private val count: Int,
) : (Composer, Int) -> Unit {
	/**
	 * The nullable input and modifier are forwarded as they are, null included. onSelect and
	 * window travel as separate arguments, so any pairing of the two happens inside
	 * buttonsContent3.
	 */
	override fun invoke(
		p1: Composer,
		p2: Int,
	): Unit = buttonsContent3(
		snapshot = snapshot,
		selectable = selectable,
		input = input,
		focused = focused,
		modifier = modifier,
		bounds = bounds,
		left = left,
		top = top,
		onSelect = onSelect,
		window = window,
		style = style,
		items = items,
		expanded = expanded,
		startIndex = startIndex,
		endIndex = endIndex,
		count = count,
		`$composer` = p1,
		`$changed` = p2
	)
}
