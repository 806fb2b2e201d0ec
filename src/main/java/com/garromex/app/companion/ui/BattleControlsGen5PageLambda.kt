/*
 * Wraps the inputs of the Gen 5 battle controls in an object that Compose can call as
 * AnimatedContent page content. Each call passes all twenty-four stored values, then the animation
 * scope, the Gen5Page being shown, the composer and the change flags, to
 * battleControlsGen5PageContent.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView
import kotlin.jvm.functions.Function4

/**
 * Fields are fixed at construction and read on every page call. stateA, stateB and stateC are
 * passed as MutableState holders, not their values, so the callee can see writes made after this
 * object was built.
 */
class BattleControlsGen5PageLambda(
    val items: List<Any>,
    val state: G5,
    val showTitle: Boolean,
    val showSubtitle: Boolean,
    val showIcon: Boolean,
    val count: Int,
    val input: BattleInput,
    val moves: List<Any>,
    val monView: MonView?,
    val compact: Boolean,
    val locked: Boolean,
    val hidden: Boolean,
    val selected: Boolean,
    val enabled: Boolean,
    val onFirstClick: () -> Unit,
    val onSecondClick: () -> Unit,
    val firstIndex: Int,
    val secondIndex: Int,
    val otherMonView: MonView?,
    val otherMoves: List<Any>,
    val showExtra: Boolean,
    val stateA: MutableState<*>,
    val stateB: MutableState<*>,
    val stateC: MutableState<*>
) : Function4<AnimatedContentScope, Gen5Page, Composer, Int, Unit> {

    /**
     * The argument order must match battleControlsGen5PageContent's parameters exactly: stored
     * fields first, the four invoke arguments last.
     */
    override fun invoke(scope: AnimatedContentScope, page: Gen5Page, composer: Composer, changed: Int) = battleControlsGen5PageContent(items, state, showTitle, showSubtitle, showIcon, count, input, moves, monView, compact, locked,
            hidden, selected, enabled, onFirstClick, onSecondClick, firstIndex,
            secondIndex, otherMonView, otherMoves, showExtra, stateA, stateB,
            stateC, scope, page, composer, changed)
}
