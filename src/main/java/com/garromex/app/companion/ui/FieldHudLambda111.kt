/*
 * Captures nine values and forwards them to fieldHudLambda111 on each invocation. The Composer and
 * the changed mask follow them as the last two arguments.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.data.SnapshotView

/** Composable lambda that forwards its captured values to [fieldHudLambda111]. */
class FieldHudLambda111(
  private val view: SnapshotView,
  private val intA: Int,
  private val intB: Int,
  private val metrics: GbaTextMetrics,
  private val modifier: Modifier,
  private val intC: Int,
  private val onTap: () -> Unit,
  private val intD: Int,
  private val intE: Int,
) : Function2<Composer?, Int, Unit> {
  override fun invoke(composer: Composer?, changed: Int) {
    // intA to intE are all Int and are interleaved with other arguments. Keep their relative order
    // matching the target, or values land in the wrong slot without a compile error.
    fieldHudLambda111(view, intA, intB, metrics, modifier, intC, onTap, intD, intE, composer,
        changed)
  }
}
