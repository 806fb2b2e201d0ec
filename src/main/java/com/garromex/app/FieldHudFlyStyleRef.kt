/*
 * Binds GarroMexActivity.answerFlyStyle to one activity as a function value taking a nullable
 * FlyStyle.
 */
package com.garromex.app

import com.garromex.app.companion.FlyStyle

/** `::answerFlyStyle` bound method reference. */
internal class FieldHudFlyStyleRef(private val receiver: GarroMexActivity) :
  kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    com.garromex.app.GarroMexActivity::class.java,
    "answerFlyStyle",
    "answerFlyStyle(Lcom/garromex/app/companion/FlyStyle;)V",
    0,
  ), (com.garromex.app.companion.FlyStyle?) -> Unit {
  /**
   * A null FlyStyle is passed through as null; this class adds no check or default.
   */
  override fun invoke(p1: FlyStyle?) {
    receiver.answerFlyStyle(p1)
  }
}
