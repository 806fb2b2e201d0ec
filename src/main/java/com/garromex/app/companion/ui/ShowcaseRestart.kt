/*
 * Holds the full showcase argument set and, on each invocation, sends it to restartShowcase with
 * the supplied Composer and Int appended.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recomposition callback that re-runs the showcase composable with its captured arguments.
class ShowcaseRestart(
  private val list: List<Any?>,
  private val index: Int,
  private val onSelect: (Any?) -> Unit,
  private val showcase: LibraryShowcase,
  private val onChange: (Any?) -> Unit,
  private val state: LazyListState,
  private val metrics: GbaTextMetrics,
  private val metrics1: GbaTextMetrics,
  private val modifier: Modifier,
  private val onDismiss: () -> Unit,
  private val extra: Int
) : (Composer, Int) -> Unit {
  override fun invoke(composer: Composer, int: Int) {
    // Parameter order mirrors ShowcaseRailRestart and ShowcaseStripRestart; onSelect and onChange
    // share a type, so swapping them would go unnoticed.
    restartShowcase(list,index,onSelect,showcase,onChange,state,metrics,
        metrics1,modifier,onDismiss,extra,composer,int)
  }
}
