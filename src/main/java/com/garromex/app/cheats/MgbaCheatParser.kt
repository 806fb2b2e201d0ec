package com.garromex.app.cheats

import com.garromex.app.MgbaCore

/**
 * Delegates a cheat-code check to the engine through [MgbaCore].
 * Returns null if the engine call fails; it never throws.
 */
object MgbaCheatParser : CheatParser {
    /**
     * Catching Throwable, not Exception, turns native-side errors into null too.
     */
    override fun check(code: String, type: Int, directive: String): String? =
        try { MgbaCore.pkCheatsCheck(code, type, directive) } catch (e: Throwable) { null }
}
