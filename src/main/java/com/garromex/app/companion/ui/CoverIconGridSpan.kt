/*
 * Finds the grid span for an index by reading the icon at that position in items. It then runs
 * span on that icon, with the span scope it was handed as the receiver.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.garromex.app.SharedSteamGridDbClient

class CoverIconGridSpan(private val span: (LazyGridItemSpanScope.(item: SharedSteamGridDbClient.Icon) -> GridItemSpan), private val items: List<SharedSteamGridDbClient.Icon>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override operator fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = span(p1, items[p2])
}
