/*
 * Works as a content lambda that receives a child Modifier when invoked. It passes that Modifier
 * after its eight captured values, then the Composer and the changed mask, to fieldHudLambda67.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.SnapshotView

/** Content lambda that forwards its captured values and the child modifier to [fieldHudLambda67]. */
class FieldHudLambda67(
  private val scale: Float,
  private val context: LearnContext,
  private val use: ItemUse?,
  private val view: SnapshotView,
  private val intA: Int,
  private val look: OptionLook,
  private val onPick: (String?) -> Unit,
  private val onTap: () -> Unit,
) : Function3<Modifier, Composer?, Int, Unit> {
  override fun invoke(childModifier: Modifier, composer: Composer?, changed: Int) {
    // onPick takes a nullable String and onTap takes nothing. childModifier is placed after all
    // captured values.
    fieldHudLambda67(scale, context, use, view, intA, look, onPick, onTap, childModifier,
        composer, changed)
  }
}
