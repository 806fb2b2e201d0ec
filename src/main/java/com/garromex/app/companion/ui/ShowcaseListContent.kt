/*
 * Supplies the showcase's lazy list items by passing the stored list, callbacks, padding values
 * and list state to showcaseListContent each time the LazyListScope builder runs.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState

// Lazy list content of the library showcase; forwards its captures to showcaseListContent.
class ShowcaseListContent(
  private val list: List<Any?>,
  private val onSelect: (Any?) -> Unit,
  private val showcase: LibraryShowcase,
  private val paddingStart: Float,
  private val paddingTop: Float,
  private val state: LazyListState,
  private val paddingEnd: Float,
  private val index: Int,
  private val onChange: (Any?) -> Unit,
  private val onDismiss: () -> Unit
) : (LazyListScope) -> Unit {
  override fun invoke(scope: LazyListScope) {
    // The three Float paddings are positionally interchangeable, as are onSelect and onChange, so
    // the callee's order must be kept exactly.
    showcaseListContent(list,onSelect,showcase,paddingStart,paddingTop,state,
        paddingEnd,index,onChange,onDismiss,scope)
  }
}
