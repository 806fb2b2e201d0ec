package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/**
 * A stack of back handlers registered by composed screens and driven by the
 * system back gesture.
 */
internal class CompanionBack {
    internal class Entry(var enabled: Boolean, var onBack: () -> Unit)

    private val entries = mutableListOf<Entry>()

    /** Calls the innermost enabled handler — the one most recently composed, so a
     *  screen opened on top intercepts before the views behind it — and tells
     *  whether anyone was listening. */
    fun back(): Boolean {
        /**
         * Returns false when no handler is enabled, so the caller can fall back to default back
         * behavior.
         */
        val active = entries.lastOrNull { it.enabled } ?: return false
        active.onBack()
        return true
    }

    @Composable
    internal fun Handler(enabled: Boolean, onBack: () -> Unit) {
        val latest = rememberUpdatedState(onBack)
        // One Entry lives for the whole composition. Its lambda reads the latest onBack, so
        // recomposing with a new lambda keeps the entry's place in the stack.
        val entry = remember { Entry(enabled) { latest.value() } }
        SideEffect { entry.enabled = enabled }
        DisposableEffect(entry) {
            entries.add(entry)
            onDispose { entries.remove(entry) }
        }
    }
}
