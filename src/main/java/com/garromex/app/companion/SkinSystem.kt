package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

/** The systems that have skins; [of] returns null for any other game type. */
enum class SkinSystem(val label: String, val key: String) {
    /**
     * GB uses the "gbc" key for both "gb" and "gbc" game types.
     */
    GBA(tk("GBA"), "gba"), GB(tk("GAME BOY"), "gbc"), DS(tk("DS"), "ds");

    companion object {
        /**
         * Only the text after the last dot counts, ignoring case, so "x.NDS" gives DS. A string
         * with no dot is matched whole.
         */
        fun of(gameType: String): SkinSystem? = when (gameType.substringAfterLast('.').lowercase()) {
            "gba" -> GBA
            "gb", "gbc" -> GB
            "ds", "nds" -> DS
            else -> null
        }
    }
}
