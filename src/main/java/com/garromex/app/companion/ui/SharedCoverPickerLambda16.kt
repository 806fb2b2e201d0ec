/*
 * Holds the picker's metrics, callbacks, prefs, sync object and shared states. When called with a
 * Composer and an int, it hands all of them to coverPickerLambda16.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garromex.app.Prefs

class SharedCoverPickerLambda16(private val metrics: GbaTextMetrics, private val smallMetrics: GbaTextMetrics, private val onSelect: Function1<*, *>, private val results: MutableState<*>, private val busy: MutableState<*>, private val sync: SharedCoverSync, private val onDismiss: () -> Unit, private val prefs: Prefs, private val onChange: Function1<*, *>, private val onConfirm: () -> Unit, private val selected: MutableState<*>) : (Composer, Int) -> Unit {
  /**
   * Arguments are passed by position, in the same order as the fields, with the Composer and p2
   * last.
   */
  override fun invoke(p1: Composer, p2: Int): Unit = coverPickerLambda16(metrics, smallMetrics, onSelect, results, busy, sync, onDismiss, prefs,
      onChange, onConfirm, selected, p1, p2)
}
