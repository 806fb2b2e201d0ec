package com.garromex.app.cheats

/**
 * Validates cheat code. [current] holds the parser in use.
 */
interface CheatParser {
    /**
     * Validate [code] (lines joined by newlines) for [type] (a [CheatType] code). Returns the
     * directive, a newline, then one 0/1 char per code line giving that line's verdict; or null
     * when there is no verdict.
     */
    fun check(code: String, type: Int, directive: String): String?

    companion object {
        /** The parser in use; null when none is set (checks then report every line as bad). */
        @Volatile var current: CheatParser? = null
    }
}
