/*
 * Adapts a FieldHudStyle's shows check into a predicate over FieldHudPart for code expecting a
 * function.
 */
package com.garromex.app

import com.garromex.app.companion.FieldHudPart
import com.garromex.app.companion.FieldHudStyle

/** `FieldHudStyle::shows` as an `(FieldHudPart) -> Boolean` function value. */
internal class FieldHudShowsRef(
  private val receiver: FieldHudStyle,
) : (FieldHudPart) -> Boolean {
  /**
   * The answer comes straight from the bound style.
   */
  override fun invoke(p1: FieldHudPart): Boolean {
    return receiver.shows(p1)
  }
}
