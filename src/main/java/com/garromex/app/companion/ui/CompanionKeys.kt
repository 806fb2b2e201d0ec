package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/**
 * Routes menu keys to Compose screens.
 *
 * Each screen registers a [Handler] of its own; [key] offers the press to the most recently
 * mounted enabled handler first, then the one beneath it.
 */
class CompanionKeys {
    private class Entry(var enabled: Boolean, var onKey: (MenuKey, Boolean) -> Boolean)
    /**
     * The newest registration sits last; key() walks backwards and stops at the first handler
     * returning true.
     */
    private val entries = mutableListOf<Entry>()

    /** Returns true if some handler consumed the key. */
    fun key(key: MenuKey, repeat: Boolean = false): Boolean =
        entries.asReversed().any { it.enabled && it.onKey(key, repeat) }

    /** Register [onKey] while bound (call under composition); lower entries are shadowed, not dead. */
    @Composable
    fun Handler(enabled: Boolean, onKey: (MenuKey, Boolean) -> Boolean) {
        // Reading the latest handler through updated state keeps it fresh without re-registering.
        val currentOnKey by rememberUpdatedState(onKey)
        val entry = remember { Entry(enabled) { k, repeat -> currentOnKey(k, repeat) } }
        // Enabled is written only after a composition commits, so a discarded composition never
        // toggles it; a disabled entry keeps its stack position.
        SideEffect { entry.enabled = enabled }
        DisposableEffect(entry) {
            entries.add(entry)
            // Entry has no equals override, so removal is by identity and drops exactly this
            // mount.
            onDispose { entries.remove(entry) }
        }
    }

    // --- axis input ------------------------------------------------------------------------

    private class StickEntry(var enabled: Boolean, var onStick: (Float, Float) -> Boolean)
    private val sticks = mutableListOf<StickEntry>()

    /** Returns true if some handler consumed the stick state. */
    fun stick(x: Float, y: Float): Boolean =
        sticks.asReversed().any { it.enabled && it.onStick(x, y) }

    /**
     * Same stacking as Handler, but a separate list, so key and stick handlers never shadow each
     * other.
     */
    @Composable
    internal fun StickHandler(enabled: Boolean, onStick: (Float, Float) -> Boolean) {
        val currentOnStick by rememberUpdatedState(onStick)
        val entry = remember { StickEntry(enabled) { x, y -> currentOnStick(x, y) } }
        SideEffect { entry.enabled = enabled }
        DisposableEffect(entry) {
            sticks.add(entry)
            onDispose { sticks.remove(entry) }
        }
    }
}
