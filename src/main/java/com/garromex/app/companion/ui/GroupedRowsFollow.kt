package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState

// Does nothing on the first run; afterwards moves the follow target to the cursor
// whenever the cursor is valid.
internal fun groupedRowsFollow(cursor: Int, opened: MutableState<Boolean>, follow: MutableState<Int>) {
  if (opened.value) {
    // A negative cursor means none, so follow keeps its previous target.
    cursor.takeIf { it >= 0 }?.let { follow.value = it }
  }
  opened.value = true
}
