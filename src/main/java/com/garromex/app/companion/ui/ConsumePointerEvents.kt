package com.garromex.app.companion.ui

import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consumes every pointer event on the surface, so taps and drags are not
 * forwarded to anything underneath.
 */
internal suspend fun PointerInputScope.consumePointerEvents() {
    awaitPointerEventScope {
        // Never returns; ends only when the pointer input coroutine is cancelled.
        while (true) {
            awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}
