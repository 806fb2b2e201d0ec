package com.garromex.app.companion.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// State held by one settings screen instance.
internal class SettingsUiState(
  // Name of the page to open first; null or an unknown name opens HOME.
  initialPage: String? = null,
  // Row to reveal once the page is shown.
  initialRow: String? = null,
) {
  /**
   * The name lookup is exact and case-sensitive.
   */
  internal var page by mutableStateOf(Page.entries.firstOrNull { it.name == initialPage } ?: Page.HOME)

  internal var revealRow by mutableStateOf(initialRow)

  internal var homeCursor by mutableStateOf(1)
  /**
   * These scroll positions live as long as this object, not just one composition.
   */
  internal val homeScroll = ScrollState(0)
  internal val homeList = LazyListState()

  internal val docs = DocsUiState()

  internal val bugReport = BugReportUi()
}
