/*
 * Binds four values so that moveLabelContent can be called later through a Function2 that supplies
 * only the Composer and the Int.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.MoveView
import kotlin.jvm.functions.Function2

class MoveLabelContentLambda(
    val `$w`: Long,
    val `$atlas`: Boolean,
    val `$currentMoveView`: MoveView,
    val `$view`: Boolean):
  Function2<Composer?, Int, Unit> {
  public override fun invoke(composer: Composer?, changed: Int) {
    // Arguments keep constructor order, then composer and changed.
    moveLabelContent(`$w`, `$atlas`, `$currentMoveView`,
        `$view`, composer, changed);
  }
}
