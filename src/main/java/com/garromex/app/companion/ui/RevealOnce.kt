package com.garromex.app.companion.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize

// Brings the item into view with one item height of margin above and below it,
// then reports completion.
@OptIn(ExperimentalFoundationApi::class)
internal suspend fun revealOnce(
  requester: BringIntoViewRequester,
  done: () -> Unit,
  size: MutableState<IntSize>,
) {
  val measured = size.value
  if (measured == IntSize.Zero) return // not measured yet
  // With height 40 the rect runs from y -40 to 80, one row beyond each edge.
  requester.bringIntoView(
    Rect(
      0f,
      -measured.height.toFloat(),
      measured.width.toFloat(),
      2f * measured.height,
    ),
  )
  // Not reached while unmeasured, so the caller can retry later.
  done()
}
