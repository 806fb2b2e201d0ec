/*
 * Captures the twenty-seven values needed to draw one Gen5Page and hands them unchanged to
 * gen5PageContent whenever an animated-content slot invokes it with its scope, the page, a
 * Composer and an int. The three MutableState fields hold references, so writes made through them
 * inside gen5PageContent are seen by every other holder of the same state objects.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView

class BattleControlsGen5Lambda17(val numbers: OneTapNumbers, val items: List<Any>, val scale: G5, val showHeader: Boolean, val showFooter: Boolean, val hasSwitch: Boolean, val selectedIndex: Int, val input: BattleInput, val party: List<Any>, val activeMon: MonView, val canAttack: Boolean, val canSwitch: Boolean, val target: MonView, val targetIndex: Int?, val moveCount: Int, val isBusy: Boolean, val isForced: Boolean, val isEnabled: Boolean, val onSelect: () -> Unit, val onCancel: () -> Unit, val level: Int, val opponent: MonView, val opponents: List<Any>, val showLog: Boolean, val stateA: MutableState<Any>, val stateB: MutableState<Any>, val stateC: MutableState<Any>) : Function4<AnimatedContentScope, Gen5Page, Composer, Int, Any?> {
	override fun invoke(p1: AnimatedContentScope, p2: Gen5Page, p3: Composer, p4: Int): Any? {
		// Argument order must match gen5PageContent's parameter list exactly. Many neighbours
		// share a type, such as the Boolean flags and the MonView values, so a swap would still
		// compile but feed the wrong value.
		return gen5PageContent(numbers, items, scale, showHeader, showFooter, hasSwitch, selectedIndex, input, party, activeMon, canAttack, canSwitch, target, targetIndex, moveCount, isBusy, isForced, isEnabled, onSelect, onCancel, level, opponent, opponents, showLog, stateA, stateB, stateC, p1, p2, p3, p4)
	}
}
