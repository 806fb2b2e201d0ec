/*
 * Binds GarroMexActivity.tryTip to one activity so a TipId can be handed over as a function value.
 */
package com.garromex.app

import com.garromex.app.companion.TipId

/** `::tryTip` bound method reference. */
internal class FieldHudTipRef(private val receiver: GarroMexActivity) :
  kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    com.garromex.app.GarroMexActivity::class.java,
    "tryTip",
    "tryTip(Lcom/garromex/app/companion/TipId;)V",
    0,
  ), (com.garromex.app.companion.TipId) -> Unit {
  /**
   * Forwards the tip id unchanged to the bound activity.
   */
  override fun invoke(p1: TipId) {
    receiver.tryTip(p1)
  }
}
