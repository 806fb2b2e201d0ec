package com.garromex.app.cheats

/**
 * Turns DS cheats into raw 32-bit (address, value) words for the engine:
 * a flat word list plus the number of words each enabled cheat contributes.
 */
object DsCheats {

    /**
     * Parse cheats written in the mGBA cheat-file format into the word form.
     * Disabled cheats and cheats without an even, non-zero number of words
     * are skipped.
     */
    fun fromText(text: String): Words {
        val cheats = CheatFiles.parseMgba(text.lines(), "CHEAT")
        return words(cheats)
    }

    /** Flatten already-parsed cheats into the word form, enabled only. */
    fun words(cheats: List<Cheat>): Words {
        val all = ArrayList<Int>()
        val lens = ArrayList<Int>()
        for (c in cheats) {
            if (!c.enabled) continue
            // Each token is read as hex; tokens that are not hex or exceed 0xFFFFFFFF are dropped
            // silently, which can leave an odd count.
            val ws = c.lines
                .flatMap { it.split(' ') }
                .filter { it.isNotEmpty() }
                .mapNotNull { it.toLongOrNull(16)?.takeIf { v -> v <= 0xFFFFFFFFL }?.toInt() }
            // An odd count leaves an address without a value, so the whole cheat is skipped.
            if (ws.isEmpty() || ws.size % 2 != 0) continue
            all.addAll(ws)
            // The lengths always sum to words.size, so the engine can split the flat list back
            // into cheats.
            lens.add(ws.size)
        }
        return Words(all.toIntArray(), lens.toIntArray())
    }

    class Words(val words: IntArray, val lengths: IntArray)
}
