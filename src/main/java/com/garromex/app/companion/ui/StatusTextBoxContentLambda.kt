/*
 * Holds six values and serves as a Function3 taking a BoxWithConstraintsScope, a Composer and an
 * Int. It forwards all nine to statusTextBoxContent, with the stored six first.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import kotlin.jvm.functions.Function3

class StatusTextBoxContentLambda(
    val `$allowStatus`: Int,
    val `$spend`: Int,
    val `$displayStatus`: String,
    val `$stabColor`: Long,
    val `$statusStyle`: TextStyle,
    val `$textMeasurer`: TextMeasurer):
  Function3<BoxWithConstraintsScope?, Composer?, Int, Unit> {
  public override fun invoke(
    scope: BoxWithConstraintsScope?,
    composer: Composer?,
    changed: Int,
  ) {
    // Unlike MonHpBoxContentLambda, this class does not store the scope; it comes from the caller
    // on each invoke, may be null, and is placed after the stored values.
    statusTextBoxContent(`$allowStatus`, `$spend`,
        `$displayStatus`, `$stabColor`, `$statusStyle`, `$textMeasurer`, scope, composer,
        changed);
  }
}
