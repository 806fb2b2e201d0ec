/*
 * Works as a content lambda that is handed a Modifier when it is invoked. It forwards its
 * seventeen captured values, then that child Modifier, the Composer and the changed mask, to
 * fieldHudLambda31.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.SnapshotView

/** Content lambda that forwards its captured values and the child modifier to [fieldHudLambda31]. */
class FieldHudLambda31(
  private val modifier: Modifier,
  private val scale: Float,
  private val metrics: GbaTextMetrics,
  private val onTap: () -> Unit,
  private val flag: Boolean,
  private val item: ItemView,
  private val ink: HudInk,
  private val items: List<PartyMon>,
  private val state: MutableState<String?>,
  private val items2: List<ItemView>,
  private val state1: MutableState<String?>,
  private val onPick: (ItemPickChoice) -> Unit,
  private val metrics1: GbaTextMetrics,
  private val use: ItemUse,
  private val state2: MutableState<Int?>,
  private val state3: MutableState<String?>,
  private val view: SnapshotView,
) : Function3<Modifier, Composer?, Int, Unit> {
  /**
   * childModifier comes from the caller at invoke time and is distinct from the captured modifier
   * field.
   */
  override fun invoke(childModifier: Modifier, composer: Composer?, changed: Int) {
    // The captured modifier goes first and childModifier goes after view. Both are Modifier, as
    // are metrics and metrics1 and the three MutableState<String?> holders, so swaps among them
    // would compile unnoticed.
    fieldHudLambda31(modifier, scale, metrics, onTap, flag, item, ink, items, state, items2,
        state1, onPick, metrics1, use, state2, state3, view, childModifier, composer, changed)
  }
}
