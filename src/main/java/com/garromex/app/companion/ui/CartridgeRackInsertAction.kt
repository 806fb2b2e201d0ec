package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Marks the cartridge as inserting, then after a short delay clears the flag and plays it.
internal fun <T> insertActionMobile(
  scope: CoroutineScope,
  insertingDelegate: MutableState<Boolean>,
  showcase: LibraryShowcase<T>,
  g: T
): () -> Unit = {
  insertingDelegate.value = true
  scope.launch {
    // If the scope is cancelled during this 200 ms wait, the flag stays true and play never runs.
    delay(200)
    insertingDelegate.value = false
    showcase.play(g)
  }
}
