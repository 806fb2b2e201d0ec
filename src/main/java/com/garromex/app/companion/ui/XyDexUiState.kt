package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.companion.data.DexSort

/**
 * Observable UI state of the dex panel: which detail is open, the list position, and the filters.
 */
class XyDexUiState {
  /**
   * Each property is Compose state, so assigning one recomposes whatever reads it.
   */
  var open: Int? by mutableStateOf(null)            // open detail (null = list view)
  var firstRow: Int by mutableStateOf(0)            // first list row
  var filter: XyDexFilter by mutableStateOf(XyDexFilter.ALL)
  var type: String? by mutableStateOf(null)
  var sort: DexSort by mutableStateOf(DexSort.NUMBER)
  var letter: Char? by mutableStateOf(null)         // letter jump (null = none)
}
