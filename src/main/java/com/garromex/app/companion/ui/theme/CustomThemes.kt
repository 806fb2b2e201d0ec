package com.garromex.app.companion.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Parsing helpers for user theme JSON.
 */
object CustomThemes {
    /** Parses a theme JSON text into a [ThemeSpec] with the given id. */
    @Throws(LookImportError::class)
    fun parse(text: String, id: Int): ThemeSpec =
        ThemeDraft.of(text).spec(id)

    /** Returns the theme JSON with only its name replaced. */
    @Throws(LookImportError::class)
    fun withName(text: String, name: String): String =
        ThemeDraft.of(text).copy(name = name).toJson()

    /** Parses a hex color (RRGGBB or AARRGGBB, optional leading '#'),
     *  or returns null if it isn't one. */
    fun parseColor(s: String): Color? {
        val hex = s.trim().removePrefix("#")
        if (hex.length != 6 && hex.length != 8) return null
        // Rejects non-hex characters such as a leading '-', which toLong(16) would accept.
        if (hex.any { it.digitToIntOrNull(16) == null }) return null
        val value = hex.toLong(16)
        // Six digits get full alpha: "FF8800" becomes 0xFFFF8800; eight digits keep their own.
        return if (hex.length == 6) Color(0xFF000000L or value) else Color(value)
    }

}
