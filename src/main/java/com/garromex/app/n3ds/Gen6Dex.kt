/*
 * Reads level-up learnsets and evolution tables from a cart's RomFS and turns evolution records
 * into readable conditions. Each loader splits the archive with Gen6Text.garcFiles and parses
 * every subfile into its own list. levelUp and evolutions each lock their own cache map, key it on
 * absolute path plus file length, and store only non-null results, so a failed read is retried on
 * the next call. All 16-bit fields are read little-endian through u16.
 */
package com.garromex.app.n3ds

import com.garromex.app.companion.i18n.tr
import java.io.File

/**
 * Level-up learnsets and evolution tables read from a 3DS cartridge's RomFS.
 *
 * Parsed tables are cached per cart path and size, synchronized to make
 * concurrent cold loads safe.
 */
object Gen6Dex {

    class LevelMove(val level: Int, val move: Int)

    /**
     * form -1 and level 0 are the values kept when the record is shorter than 8 bytes.
     */
    class Evolution(
        val method: Int,
        val argument: Int,
        val species: Int,
        val form: Int = -1,
        val level: Int = 0,
    )

    // Methods whose argument holds the trigger level when the record has no level of its own.
    private val LEVEL_ARGUMENT = setOf(4, 9, 10, 11, 12, 13, 14, 15, 23, 24, 28, 30, 31, 32, 33, 34)

    /**
     * The outer list follows the subfile order of the archive, one inner list per subfile.
     */
    private val levelUpCache = HashMap<String, List<List<LevelMove>>>()  // keyed per cart file
    private val evolutionCache = HashMap<String, List<List<Evolution>>>()
    /**
     * Little-endian: low byte at o, high byte at o + 1, so bytes 0x2C 0x01 give 300; the caller
     * must keep o + 1 inside the array.
     */
    private fun u16(f: ByteArray, o: Int): Int = (f[o].toInt() and 0xFF) or ((f[o + 1].toInt() and 0xFF) shl 8)

    // 4-byte (move, level) entries, terminated by a move of 0xFFFF
    fun parseLevelUp(f: ByteArray): List<LevelMove> {
        val list = ArrayList<LevelMove>()
        var i = 0
        /**
         * A trailing partial entry is ignored, and a file with no 0xFFFF terminator yields all of
         * its whole entries.
         */
        while (i + 4 <= f.size) {
            val move = u16(f, i)
            val level = u16(f, i + 2)
            i += 4
            if (move == 0xFFFF) break
            list += LevelMove(level = level, move = move)
        }
        return list
    }

    fun levelUp(cart: File, layout: N3dsLayout = N3dsLayout.XY): List<List<LevelMove>>? {
        synchronized(levelUpCache) {
            // Including the length means a different-sized file at the same path is parsed again,
            // while a same-sized replacement stays cached.
            val cacheKey = "${cart.absolutePath}:${cart.length()}"
            levelUpCache[cacheKey]?.let { return it }
            // Any exception while opening, reading or splitting becomes null, as does a missing
            // path, and null is never cached.
            val parsed = runCatching {
                RomFs(cart).use { rom -> rom.read(layout.levelUpPath)?.let { Gen6Text.garcFiles(it) }?.map(::parseLevelUp) }
            }.getOrNull()
            if (parsed != null) levelUpCache[cacheKey] = parsed
            return parsed
        }
    }

    /**
     * Records are `record` bytes apart, with method, argument and species at offsets 0, 2 and 4.
     */
    fun parseEvolutions(f: ByteArray, record: Int): List<Evolution> {
        val list = ArrayList<Evolution>()
        var i = 0
        while (i + record <= f.size) {
            val method = u16(f, i)
            // a zero method marks an empty slot
            if (method == 0) { i += record; continue }
            val argument = u16(f, i + 2)
            val species = u16(f, i + 4)
            // records of 8 bytes or more also carry the form and the level
            val form = if (record >= 8) f[i + 6].toInt() else -1
            val level = if (record >= 8) f[i + 7].toInt() and 0xFF else 0
            list += Evolution(method, argument, species, form, level)
            i += record
        }
        return list
    }

    fun evolutions(cart: File, layout: N3dsLayout = N3dsLayout.XY): List<List<Evolution>>? {
        synchronized(evolutionCache) {
            val cacheKey = "${cart.absolutePath}:${cart.length()}"
            evolutionCache[cacheKey]?.let { return it }
            val parsed = runCatching {
                RomFs(cart).use { rom ->
                    rom.read(layout.evolutionPath)?.let { Gen6Text.garcFiles(it) }?.map { parseEvolutions(it, layout.evolutionRecord) }
                }
            }.getOrNull()
            if (parsed != null) evolutionCache[cacheKey] = parsed
            return parsed
        }
    }

    /**
     * When text is null or the index is out of range, the label falls back to "#" plus the raw
     * argument.
     */
    private fun itemLabel(t: Gen6Text?, e: Evolution) = t?.items?.getOrNull(e.argument) ?: "#${e.argument}"
    private fun moveLabel(t: Gen6Text?, e: Evolution) = t?.moves?.getOrNull(e.argument) ?: "#${e.argument}"
    private fun speciesLabel(t: Gen6Text?, e: Evolution) = t?.species?.getOrNull(e.argument) ?: "#${e.argument}"
    /**
     * An unknown type index yields an empty string rather than a number.
     */
    private fun typeLabel(e: Evolution) = Gen6Moves.TYPES.getOrNull(e.argument) ?: ""

    // Human-readable evolution condition.
    fun how(e: Evolution, sunMoon: Boolean, text: Gen6Text?): String {
        // Sun/Moon records always use their own level byte, even when it is 0; other layouts take
        // the argument only for LEVEL_ARGUMENT methods. For example, method 4 with argument 16
        // gives "LV 16".
        val lv = when {
            sunMoon -> e.level
            e.method in LEVEL_ARGUMENT -> e.argument
            else -> 0
        }
        // A level of 0 falls back to the plain "Level up" wording.
        val lvTxt = if (lv > 0) tr("LV {0}", lv) else tr("Level up")
        val parts: List<String> = when (e.method) {
            1 -> listOf(tr("Level up"), tr("high friendship"))
            2 -> listOf(tr("Level up"), tr("high friendship"), tr("by day"))
            3 -> listOf(tr("Level up"), tr("high friendship"), tr("at night"))
            4 -> listOf(lvTxt)
            5 -> listOf(tr("Trade"))
            6 -> listOf(tr("Trade"), tr("holding {0}", itemLabel(text, e)))
            7 -> listOf(tr("Trade for {0}", speciesLabel(text, e)))
            8, 42 -> listOf(tr("Use {0}", itemLabel(text, e)))
            9 -> listOf(lvTxt, tr("ATTACK > DEFENSE"))
            10 -> listOf(lvTxt, tr("ATTACK = DEFENSE"))
            11 -> listOf(lvTxt, tr("ATTACK < DEFENSE"))
            12, 13 -> listOf(lvTxt, tr("by chance (personality)"))
            14 -> listOf(lvTxt)
            15 -> listOf(lvTxt, tr("a free slot and a POKé BALL"))
            16 -> listOf(tr("Level up"), tr("BEAUTY {0}+", e.argument))
            17 -> listOf(tr("Use {0}", itemLabel(text, e)), "♂")
            18 -> listOf(tr("Use {0}", itemLabel(text, e)), "♀")
            19 -> listOf(tr("Level up"), tr("holding {0}", itemLabel(text, e)), tr("by day"))
            20 -> listOf(tr("Level up"), tr("holding {0}", itemLabel(text, e)), tr("at night"))
            21 -> listOf(tr("Level up"), tr("knows {0}", moveLabel(text, e)))
            22 -> listOf(tr("Level up"), tr("{0} in the party", speciesLabel(text, e)))
            23 -> listOf(lvTxt, "♂")
            24, 34 -> listOf(lvTxt, "♀")
            25, 26, 27, 39 -> listOf(tr("Level up"), tr("at a special place"))
            28 -> listOf(lvTxt, tr("Special condition"))
            29 -> listOf(tr("Level up"), tr("knows a {0} move", typeLabel(e)))
            30 -> listOf(lvTxt, tr("a {0} type in the party", "DARK"))
            31 -> listOf(lvTxt, tr("in the rain"))
            32, 37 -> listOf(lvTxt, tr("by day"))
            33, 38 -> listOf(lvTxt, tr("at night"))
            36 -> listOf(lvTxt)
            40 -> listOf(lvTxt, tr("at dusk"))
            else -> listOf(tr("Special condition"))
        }
        // Parts are joined with commas and only the first character is capitalised, e.g. method 9
        // with no level gives "Level up, ATTACK > DEFENSE".
        return parts.joinToString(", ").replaceFirstChar { it.uppercase() }
    }
}
