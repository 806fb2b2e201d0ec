/*
 * Packs the twenty values a mon panel needs and calls monPanelRecompose with them plus the given
 * Composer and int. These include both callbacks, three MonView values and the action flags
 * canAttack, canSwitch and canUseItem. The onSelect and onCancel lambdas are only stored and
 * forwarded here, never called.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView

class BattleControlsGen5Lambda32(val mon: MonView, val input: BattleInput, val index: Int, val items: List<Any>, val modifier: Modifier, val flag: Boolean, val onSelect: () -> Unit, val onCancel: () -> Unit, val targets: List<Any>, val mon1: MonView, val opponents: List<Any>, val isEnabled: Boolean, val canAttack: Boolean, val canSwitch: Boolean, val canUseItem: Boolean, val mon2: MonView, val targetIndex: Int?, val rowIndex: Int, val columnIndex: Int, val changedBits: Int) : Function2<Composer, Int, Any?> {
	override fun invoke(p1: Composer, p2: Int): Any? {
		return monPanelRecompose(mon, input, index, items, modifier, flag, onSelect, onCancel, targets, mon1, opponents, isEnabled, canAttack, canSwitch, canUseItem, mon2, targetIndex, rowIndex, columnIndex, changedBits, p1, p2)
	}
}
