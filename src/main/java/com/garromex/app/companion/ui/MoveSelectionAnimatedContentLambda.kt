/*
 * Wraps fifteen stored values as a Function4 whose call supplies an AnimatedContentScope, an Int
 * target state, a Composer and an Int. invoke appends those four, in that order, after the stored
 * values when it calls moveSelectionAnimatedContent.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView
import kotlin.jvm.functions.Function4

/**
 * onSelect and isUIBusy are MutableState references, so the callee can read or write state shared
 * with whoever created them; the remaining fields stay bound to the values given at construction.
 */
class MoveSelectionAnimatedContentLambda(
    val `$petThumb`: List<*>,
    val `$view`: MonView,
    val `$itemView`: List<*>,
    val `$input`: BattleInput,
    val `$isPressed`: Boolean,
    val `$useMoveView`: Boolean,
    val `$selectedMove`: Int,
    val `$isAuxPressed`: Boolean,
    val `$onSelect`: MutableState<*>,
    val `$isUIBusy`: MutableState<*>,
    val `$moveView`: MonView,
    val `$allowStatus`: Boolean,
    val `$selectionTitle`: Boolean,
    val `$status`: Boolean,
    val `$accuracy`: Boolean):
  Function4<AnimatedContentScope?, Int?, Composer?, Int, Unit> {
  /**
   * scope and targetState are both nullable and are passed through unchecked, so handling null
   * rests with moveSelectionAnimatedContent.
   */
  public override fun invoke(
    scope: AnimatedContentScope?,
    targetState: Int?,
    composer: Composer?,
    changed: Int,
  ) {
    moveSelectionAnimatedContent(`$petThumb`, `$view`, `$itemView`,
        `$input`, `$isPressed`, `$useMoveView`, `$selectedMove`, `$isAuxPressed`,
        `$onSelect`, `$isUIBusy`, `$moveView`, `$allowStatus`,
        `$selectionTitle`, `$status`, `$accuracy`, scope, targetState, composer, changed);
  }
}
