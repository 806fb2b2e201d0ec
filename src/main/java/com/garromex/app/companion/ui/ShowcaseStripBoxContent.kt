/*
 * Used as BoxWithConstraints content for the strip variant, it stores the showcase state, list,
 * metrics and callbacks and passes them to showcaseStripBoxContent on each call, followed by the
 * scope, Composer and changed value.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer

// Content of a BoxWithConstraints in the library showcase; forwards its captures to showcaseStripBoxContent.
class ShowcaseStripBoxContent(
  private val state: LazyListState,
  private val index: Int,
  private val showcase: LibraryShowcase,
  private val list: List<Any?>,
  private val metrics: GbaTextMetrics,
  private val metrics1: GbaTextMetrics,
  private val onSelect: (Any?) -> Unit,
  private val onChange: (Any?) -> Unit,
  private val onDismiss: () -> Unit
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
  override fun invoke(
    scope: BoxWithConstraintsScope,
    composer: Composer,
    changed: Int
  ) {
    // Here both metrics come before the callbacks, unlike the rail and box variants, so this order
    // has to be kept.
    showcaseStripBoxContent(state,index,showcase,list,metrics,metrics1,onSelect,
        onChange,onDismiss,scope,composer,changed)
  }
}
