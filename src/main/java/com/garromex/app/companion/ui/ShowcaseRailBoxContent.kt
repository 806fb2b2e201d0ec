/*
 * Forwards BoxWithConstraints content for the rail variant, sending the stored list state, index,
 * list, callbacks and both text metrics to showcaseRailBoxContent, followed by the scope, Composer
 * and changed value.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer

// Content of a BoxWithConstraints in the library showcase; forwards its captures to showcaseRailBoxContent.
class ShowcaseRailBoxContent(
  private val state: LazyListState,
  private val index: Int,
  private val showcase: LibraryShowcase,
  private val list: List<Any?>,
  private val onSelect: (Any?) -> Unit,
  private val onChange: (Any?) -> Unit,
  private val onDismiss: () -> Unit,
  private val metrics: GbaTextMetrics,
  private val metrics1: GbaTextMetrics
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
  override fun invoke(
    scope: BoxWithConstraintsScope,
    composer: Composer,
    changed: Int
  ) {
    // This argument order differs from ShowcaseBoxContent, so copying a call between them would
    // mismatch silently wherever types coincide.
    showcaseRailBoxContent(state,index,showcase,list,onSelect,onChange,onDismiss,
        metrics,metrics1,scope,composer,changed)
  }
}
