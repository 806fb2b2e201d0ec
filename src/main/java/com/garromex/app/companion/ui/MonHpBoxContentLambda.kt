/*
 * Captures sixteen values, including a BoxWithConstraintsScope, and exposes them as a Function2
 * over a Composer and an Int. Each invoke hands every captured value, plus those two arguments, to
 * monHpBoxContent.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView
import kotlin.jvm.functions.Function2

/**
 * Because the scope is stored as a field, this object carries it from where it was created to
 * every later invoke, instead of getting it from the caller.
 */
class MonHpBoxContentLambda(
    val `$this$BoxWithConstraints`: BoxWithConstraintsScope,
    val `$innerHp`: Float,
    val `$animHp`: Float,
    val `$accent`: Boolean,
    val `$boxW`: Float,
    val `$boxH`: Float,
    val `$cornerR`: Float,
    val `$done`: Boolean,
    val `$itarget`: Int,
    val `$onFatigue`: () -> Unit,
    val `$isAllied`: Boolean,
    val `$interactionSource`: MutableInteractionSource,
    val `$input`: BattleInput,
    val `$view`: MonView,
    val `$mode`: PaddingValues,
    val `$onAnnounce`: () -> Unit):
  Function2<Composer?, Int, Unit> {
  public override fun invoke(composer: Composer?, changed: Int) {
    // Argument order mirrors the constructor, with the scope first and composer and changed
    // appended last.
    monHpBoxContent(`$this$BoxWithConstraints`, `$innerHp`,
        `$animHp`, `$accent`, `$boxW`, `$boxH`, `$cornerR`, `$done`,
        `$itarget`, `$onFatigue`, `$isAllied`, `$interactionSource`, `$input`,
        `$view`, `$mode`, `$onAnnounce`, composer,
        changed);
  }
}
