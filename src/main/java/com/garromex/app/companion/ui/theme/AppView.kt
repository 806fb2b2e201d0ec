package com.garromex.app.companion.ui.theme

/** The available app view styles. */
enum class AppView(val label: String) {
    /**
     * Stored by ordinal, so the entry order must stay fixed.
     */
    RETRO("RETRO"), MODERN("MODERN");
    companion object { val DEFAULT = RETRO }
}
