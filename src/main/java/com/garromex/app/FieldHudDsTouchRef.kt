package com.garromex.app

/**
 * `::toggleDsTouch` bound method reference; forwards to the no-arg
 * [GarroMexActivity] method.
 */
internal class FieldHudDsTouchRef(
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
   * Arity 0: takes no arguments and calls toggleDsTouch on the bound activity each time.
   */
  override fun invoke() {
    receiver.toggleDsTouch()
  }
}
