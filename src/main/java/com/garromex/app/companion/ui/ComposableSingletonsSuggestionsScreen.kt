package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import com.garromex.app.companion.data.MoveView

/**
 * Shared composable lambda instance used by the suggestions screen: renders a suggested move's verdict.
 */
object ComposableSingletonsSuggestionsScreenKt {
  /**
   * Every move shown here passes the same scored value of 1.
   */
  internal val lambda698809688: @Composable (MoveView) -> Unit = { mv ->
    MoveVerdict(mv = mv, scored = 1)
  }
}
