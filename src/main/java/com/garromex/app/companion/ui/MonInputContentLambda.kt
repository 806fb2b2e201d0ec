/*
 * Stores eleven values and, when called with a Composer and an Int, forwards them to
 * monInputContent with those two appended. This lets the fixed values travel with a function of
 * that shape.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView
import kotlin.jvm.functions.Function2

class MonInputContentLambda(
    val `$view`: MonView,
    val `$input`: BattleInput,
    val `$keyboardHidden`: Boolean,
    val `$inRow`: Boolean,
    val `$layoutDirection`: Boolean,
    val `$offscreenPos`: () -> Unit,
    val `$element`: () -> Unit,
    val `$controlAlignment`: Modifier,
    val `$controlMaxHeight`: Float,
    val `$controlMaxWidth`: Int,
    val `$W`: Int):
  Function2<Composer?, Int, Unit> {
  public override fun invoke(composer: Composer?, changed: Int) {
    // Every call reuses the stored fields unchanged; only composer and changed vary between
    // invocations.
    monInputContent(`$view`, `$input`, `$keyboardHidden`,
        `$inRow`, `$layoutDirection`, `$offscreenPos`, `$element`,
        `$controlAlignment`, `$controlMaxHeight`, `$controlMaxWidth`, `$W`, composer,
        changed);
  }
}
