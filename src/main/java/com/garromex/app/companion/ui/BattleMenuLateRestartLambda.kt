/*
 * Holds eighteen values fixed at construction and, when invoked with a Composer and an Int,
 * forwards them all to battleMenuLateRestart followed by those two arguments.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.BattleStyle
import com.garromex.app.companion.data.MonView
import kotlin.jvm.functions.Function2

/**
 * Shares its field list and order with the other two battle menu classes, so a value built for one
 * lines up position by position with the others.
 */
class BattleMenuLateRestartLambda(
    val `$view`: MonView,
    val `$input`: BattleInput,
    val `$fbg`: Int,
    val `$petThumb`: List<*>,
    val `$fillMaxWidth`: Modifier,
    val `$enabled`: Boolean,
    val `$onTap`: () -> Unit,
    val `$onTint`: () -> Unit,
    val `$itemView`: List<*>,
    val `$maxOf`: MonView,
    val `$base`: List<*>,
    val `$fs`: Boolean,
    val `$secondaryPaint`: BattleStyle,
    val `$temperature`: Boolean,
    val `$maxPinImage`: Boolean,
    val `$$changed`: Int,
    val `$$changed1`: Int,
    val `$c`: Int):
  Function2<Composer?, Int, Unit> {
  public override fun invoke(composer: Composer?, changed: Int) {
    // Argument order mirrors the constructor, then composer and changed; composer is nullable here
    // and passes through without a check.
    battleMenuLateRestart(`$view`, `$input`, `$fbg`, `$petThumb`,
        `$fillMaxWidth`, `$enabled`, `$onTap`, `$onTint`, `$itemView`,
        `$maxOf`, `$base`, `$fs`, `$secondaryPaint`, `$temperature`,
        `$maxPinImage`, `$$changed`, `$$changed1`, `$c`, composer, changed);
  }
}
