/*
 * Stores a fixed set of showcase arguments and replays them into restartLibraryShowcaseLayout on
 * each invocation, appending only the Composer and Int it receives.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.LibraryLayout

// Recomposition callback that re-runs the layout-dependent showcase composable with its captured arguments.
class LibraryShowcaseLayoutRestart(
  private val list: List<Any?>,
  private val layout: LibraryLayout,
  private val showcase: LibraryShowcase,
  private val onSelect: (Any?) -> Unit,
  private val metrics: GbaTextMetrics,
  private val metrics1: GbaTextMetrics,
  private val modifier: Modifier,
  private val onDismiss: () -> Unit,
  private val index: Int,
  private val count: Int
) : (Composer, Int) -> Unit {
  override fun invoke(composer: Composer, int: Int) {
    // Argument order must match the callee: metrics and metrics1, and index and count, share
    // types, so a swap still compiles.
    restartLibraryShowcaseLayout(list,layout,showcase,onSelect,metrics,metrics1,modifier,
        onDismiss,index,count,composer,int)
  }
}
