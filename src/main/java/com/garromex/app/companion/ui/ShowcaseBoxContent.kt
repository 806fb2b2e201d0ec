/*
 * Acts as a BoxWithConstraints content lambda, storing showcase state, list and callbacks and
 * handing them, plus the scope, Composer and changed value, to showcaseBoxContent on every call.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer

// Content of a BoxWithConstraints in the library showcase; forwards its captures to showcaseBoxContent.
class ShowcaseBoxContent(
  private val metrics: GbaTextMetrics,
  private val state: LazyListState,
  private val index: Int,
  private val list: List<Any?>,
  private val showcase: LibraryShowcase,
  private val onSelect: (Any?) -> Unit,
  private val onChange: (Any?) -> Unit,
  private val onDismiss: () -> Unit,
  private val metrics1: GbaTextMetrics
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
  override fun invoke(
    scope: BoxWithConstraintsScope,
    composer: Composer,
    changed: Int
  ) {
    // onSelect and onChange, and metrics and metrics1, share types, so only their position keeps
    // them apart.
    showcaseBoxContent(metrics,state,index,list,showcase,onSelect,onChange,
        onDismiss,metrics1,scope,composer,changed)
  }
}
