/*
 * Works as a content lambda whose first argument is a Boolean supplied by the caller. It forwards
 * sixteen captured values, then that Boolean, the Composer and the changed mask, to
 * fieldHudLambda9.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Density
import com.garromex.app.companion.FieldHudStyle

/** Content lambda taking a boolean state; forwards its captured values to [fieldHudLambda9]. */
class FieldHudLambda9(
  private val density: Density,
  private val dim1: Float,
  private val dim2: Float,
  private val dim3: Float,
  private val dim4: Float,
  private val dim5: Float,
  private val dim6: Float,
  private val flag: Boolean,
  private val style: FieldHudStyle,
  private val dim7: Float,
  private val dim8: Float,
  private val dim9: Float,
  private val parts: HudParts,
  private val items: List<PartyMon>,
  private val flag2: Boolean,
  private val dim10: Float,
) : Function3<Boolean, Composer?, Int, Unit> {
  /**
   * flag3 changes from call to call, while flag and flag2 were fixed when the instance was built.
   */
  override fun invoke(flag3: Boolean, composer: Composer?, changed: Int) {
    // dim1 to dim10 are ten Float values, split into runs of six, three and one. Reordering any of
    // them compiles silently, so keep the order matching the target.
    fieldHudLambda9(density, dim1, dim2, dim3, dim4, dim5, dim6, flag, style, dim7,
        dim8, dim9, parts, items, flag2, dim10, flag3, composer, changed)
  }
}
