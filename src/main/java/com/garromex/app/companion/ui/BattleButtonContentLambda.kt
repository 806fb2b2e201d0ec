/*
 * Packages fifteen values fixed at construction into a Function2 that takes a Composer and an Int.
 * A caller can pass this object wherever that function type is expected, and each call runs
 * battleButtonContent with the same stored values.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function2

/**
 * Every field is set once in the constructor and never reassigned, so each invoke forwards
 * identical stored arguments; only composer and changed differ between calls.
 */
class BattleButtonContentLambda(
    val `$barH`: Long,
    val `$bgColor`: Long,
    val `$modifier`: Modifier,
    val `$extraStartPadding`: Boolean,
    val `$trimTop`: Boolean,
    val `$resize`: Boolean,
    val `$LayoutBoxWithConstraintsScope`: Boolean,
    val `$interactionSource`: MutableInteractionSource,
    val `$imm`: Boolean,
    val `$absoluteCutCornerShape`: PaddingValues,
    val `$onClick`: () -> Unit,
    val `$content`: Function2<* , * , *>,
    val `$font`: Int,
    val `$cornerRadius`: Int,
    val `$$dirty`: Int):
  Function2<Composer?, Int, Unit> {
  public override fun invoke(composer: Composer?, changed: Int) {
    // The stored values go first, in constructor order, and composer and changed are appended
    // last, so any change to the fields must keep this call in step with battleButtonContent's
    // parameter order.
    battleButtonContent(`$barH`, `$bgColor`, `$modifier`,
        `$extraStartPadding`, `$trimTop`, `$resize`, `$LayoutBoxWithConstraintsScope`,
        `$interactionSource`, `$imm`, `$absoluteCutCornerShape`, `$onClick`,
        `$content`, `$font`, `$cornerRadius`, `$$dirty`, composer, changed);
  }
}
