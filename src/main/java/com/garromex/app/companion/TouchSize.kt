/*
 * Size choices, each pairing a tk label with a scale multiplier.
 */
package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

enum class TouchSize(val label: String, val scale: Float) {
    /**
     * HUGE takes its label from the X-LARGE key, not its own name.
     */
    SMALL(tk("SMALL"), 0.8f), NORMAL(tk("NORMAL"), 1.0f), LARGE(tk("LARGE"), 1.2f), HUGE(tk("X-LARGE"), 1.4f),
}
