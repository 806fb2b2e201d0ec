package com.garromex.app.companion.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Calls [onDone] whenever the healed animation is tapped. */
private suspend fun PointerInputScope.awaitHealedTap(onDone: () -> Unit) {
    // Suspends until cancelled. Every tap calls onDone again, not just the first one.
    detectTapGestures { onDone() }
}
