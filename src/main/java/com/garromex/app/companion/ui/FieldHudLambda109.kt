/*
 * Holds plain values together with Compose state holders captured at construction. On each
 * invocation it passes all of them, then the Composer and the changed mask, to fieldHudLambda109.
 * The MutableState fields keep references to the holders rather than copies of their values.
 * Anything the target writes through them is therefore seen by other code sharing the same
 * holders.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import com.garromex.app.companion.FieldHudStyle
import com.garromex.app.companion.FlyAction
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.SnapshotView

/** Composable lambda that forwards its captured values and states to [fieldHudLambda109]. */
class FieldHudLambda109(
  private val modifier: Modifier,
  private val state: State<Boolean>,
  private val density: Density,
  private val rect: Rect?,
  private val density1: Density,
  private val style: FieldHudStyle,
  private val flag: Boolean,
  private val view: SnapshotView,
  private val action: FlyAction?,
  private val use: ItemUse?,
  private val items: List<ItemActionChoice>,
  private val scale: Float,
  private val intA: Int,
  private val intB: Int,
  private val onTap: () -> Unit,
  private val onCancel: () -> Unit,
  private val onDone: () -> Unit,
  private val state1: MutableState<Boolean>,
  private val state2: MutableState<Int?>,
  private val state3: MutableState<Long?>,
  private val state4: MutableState<Long>,
  private val items2: List<ItemPickChoice>,
  private val flag2: Boolean,
  private val scale2: Float,
  private val state5: MutableState<String?>,
) : Function2<Composer?, Int, Unit> {
  /**
   * The Composer may be null and is forwarded unchanged, along with the changed mask.
   */
  override fun invoke(composer: Composer?, changed: Int) {
    // The order is positional only. density and density1 are both Density, and scale and scale2
    // are both Float, so swapping either pair gives no compile error. state1 to state5 hold
    // different types.
    fieldHudLambda109(modifier, state, density, rect, density1, style, flag, view, action,
        use, items, scale, intA, intB, onTap, onCancel, onDone, state1, state2, state3, state4,
        items2, flag2, scale2, state5, composer, changed)
  }
}
