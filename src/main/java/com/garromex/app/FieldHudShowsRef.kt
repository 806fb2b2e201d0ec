package com.garromex.app

import com.garromex.app.companion.FieldHudPart
import com.garromex.app.companion.FieldHudStyle

/** `FieldHudStyle::shows` as an `(FieldHudPart) -> Boolean` function value. */
internal class FieldHudShowsRef(
  private val receiver: FieldHudStyle,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    com.garromex.app.companion.FieldHudStyle::class.java,
    "shows",
    "shows(Lcom/garromex/app/companion/FieldHudPart;)Z",
    0,
  ), (FieldHudPart) -> Boolean {
  /**
   * Bound to one FieldHudStyle instance; the result is whatever that style's shows returns for the
   * part.
   */
  override fun invoke(p1: FieldHudPart): Boolean {
    return receiver.shows(p1)
  }
}
