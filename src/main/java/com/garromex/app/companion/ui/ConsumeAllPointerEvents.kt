package com.garromex.app.companion.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Consumes every change of every pointer event, never returning.
internal suspend fun AwaitPointerEventScope.consumeAllPointerEvents() {
  // Only cancellation of the enclosing coroutine ends this loop.
  while (true) {
    awaitPointerEvent().changes.forEach { change ->
        change.consume();
    }
  }
}
