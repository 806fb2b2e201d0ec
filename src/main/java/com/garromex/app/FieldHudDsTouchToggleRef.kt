/*
 * Turns the activity's no-argument toggleDsTouch into a bound function value with arity zero.
 */
package com.garromex.app

/** `::toggleDsTouch` bound method reference. */
internal class FieldHudDsTouchToggleRef(
  private val receiver: GarroMexActivity,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    com.garromex.app.GarroMexActivity::class.java,
    "toggleDsTouch",
    "toggleDsTouch()V",
    0,
  ), () -> Unit {
  /**
   * Every call toggles once; no state is kept in this class.
   */
  override fun invoke() {
    receiver.toggleDsTouch()
  }
}
