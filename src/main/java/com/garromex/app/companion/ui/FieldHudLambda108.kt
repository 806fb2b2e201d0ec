/*
 * Captures twenty-six values at construction and replays them, in the same order, into
 * fieldHudLambda108 each time it is invoked with a Composer and a changed mask. Beyond these
 * read-only fields it keeps no state of its own.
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

/** Composable lambda that forwards its captured values to [fieldHudLambda108]. */
class FieldHudLambda108(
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
   * The caller supplies the Composer, which may be null, and the changed mask at invoke time. Both
   * are appended after the captured values without being altered.
   */
  override fun invoke(composer: Composer?, changed: Int) {
    // Several neighbouring parameters share a type: intA to intH, onTap, onCancel and onDone, and
    // flag and flag2. Swapping two of them here would still compile, so keep this order matching
    // the target's parameter list.
    fieldHudLambda108(view, flag, style, modifier, intA, intB, use, action, onTap, onCancel,
        flag2, scale, rect, items, items2, panel, intC, pair, intD, onDone, onPick, onSelect,
        intE, intF, intG, intH, composer, changed)
  }
}
