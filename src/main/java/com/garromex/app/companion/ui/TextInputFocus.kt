package com.garromex.app.companion.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Tracks which text fields are currently focused.
 *
 * Fields register their focus through [set]; [changed] is called only when
 * the tracker goes from no focused field to some, or back.
 */
class TextInputFocus(private val changed: (Boolean) -> Unit) {
    /**
     * A set, so one field reported focused twice still counts once.
     */
    private val fields = mutableSetOf<Any>()

    /** Registers a field's current focus; notifies only on edges. */
    fun set(field: Any, focused: Boolean) {
        // Emptiness is checked before and after the change, so a second field gaining focus, or a
        // repeated report, never calls changed.
        val was = fields.isNotEmpty()
        if (focused) fields.add(field) else fields.remove(field)
        val now = fields.isNotEmpty()
        if (was != now) changed(now)
    }

    /** Forgets every field at once, notifying if any was focused. */
    fun clear() {
        if (fields.isEmpty()) return
        fields.clear()
        changed(false)
    }
}

/** The host's tracker; null when none is provided. */
val LocalTextInputFocus = staticCompositionLocalOf<TextInputFocus?> { null }
