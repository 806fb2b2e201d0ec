/*
 * Carries the same twenty-six captured values as FieldHudLambda108 but hands them to
 * fieldHudLambda110 instead. On each invocation the Composer and the changed mask supplied by the
 * caller are appended to them. The instance keeps no mutable state.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import com.garromex.app.companion.FieldHudStyle
import com.garromex.app.companion.FlyAction
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.SnapshotView
import kotlin.Pair

/** Composable lambda that forwards its captured values to [fieldHudLambda110]. */
class FieldHudLambda110(
  private val view: SnapshotView,
  private val flag: Boolean,
  private val style: FieldHudStyle,
  private val modifier: Modifier,
  private val intA: Int,
  private val intB: Int,
  private val use: ItemUse?,
  private val action: FlyAction?,
  private val onTap: () -> Unit,
  private val onCancel: () -> Unit,
  private val flag2: Boolean,
  private val scale: Float,
  private val rect: Rect?,
  private val items: List<ItemActionChoice>,
  private val items2: List<ItemPickChoice>,
  private val panel: FieldHudPanel?,
  private val intC: Int,
  private val pair: Pair<Int, Int>,
  private val intD: Int,
  private val onDone: () -> Unit,
  private val onPick: (ItemPickChoice) -> Unit,
  private val onSelect: (String?) -> Unit,
  private val intE: Int,
  private val intF: Int,
  private val intG: Int,
  private val intH: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * The Composer and the changed mask are not read here. They are only passed on as the last two
   * arguments.
   */
  override fun invoke(composer: Composer?, changed: Int) {
    // Eight Int fields, three no-argument callbacks and two Boolean flags sit among these
    // arguments. Any reorder within one type compiles silently, so the order has to follow the
    // target.
    fieldHudLambda110(view, flag, style, modifier, intA, intB, use, action, onTap, onCancel,
        flag2, scale, rect, items, items2, panel, intC, pair, intD, onDone, onPick, onSelect,
        intE, intF, intG, intH, composer, changed)
  }
}
