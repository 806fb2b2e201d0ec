/*
 * Wraps GarroMexActivity.answerBattleRetry as a one-argument function value bound to one activity.
 */
package com.garromex.app

/** `GarroMexActivity::answerBattleRetry` exposed as a `(Boolean) -> Unit`. */
internal class FieldHudBattleRetryRef(
  private val receiver: GarroMexActivity,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    com.garromex.app.GarroMexActivity::class.java,
    "answerBattleRetry",
    "answerBattleRetry(Z)V",
    0,
  ), (Boolean) -> Unit {
  /**
   * Each call forwards the Boolean unchanged to the bound activity.
   */
  override fun invoke(p1: Boolean) {
    receiver.answerBattleRetry(p1)
  }
}
