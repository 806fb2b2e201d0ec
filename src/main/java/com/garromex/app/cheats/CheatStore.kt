package com.garromex.app.cheats

import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.data.readText
import com.garromex.app.companion.data.writeTextAtomically
import okio.Path

/**
 * One game's cheat list, kept as an mGBA cheat file (`cheats/<crc>.cheats` under the app's files
 * dir). Imports read RetroArch `.cht` and mGBA `.cheats` text; every imported cheat is checked
 * and starts off.
 */
class CheatStore(private val file: Path) {

    /** What an import came to: cheats added, cheats left out and their rejected lines, repeats skipped. */
    class Import(val added: Int, val badCheats: Int, val badLines: Int, val duplicates: Int)

    /** The stored cheats; none for a missing file. */
    fun load(): List<Cheat> =
        if (!file.isFile) emptyList() else CheatFiles.parseMgba(file.readText().lines(), DEFAULT_NAME)

    fun save(cheats: List<Cheat>) = file.writeTextAtomically(CheatFiles.text(cheats))

    /** Imports a cheat file's [text]; a cheat without a name is called [fallbackName]. */
    fun import(text: String, fallbackName: String, ds: Boolean): Import =
        importCheats(if (RA_COUNT.containsMatchIn(text)) parseRetroArch(text, fallbackName) else CheatFiles.parseMgba(text.lines(), fallbackName), ds)

    /** Checks [cheats] and appends the good ones that aren't stored yet, switched off. */
    fun importCheats(cheats: List<Cheat>, ds: Boolean): Import {
        val list = load().toMutableList()
        var added = 0
        var badCheats = 0
        var badLines = 0
        var duplicates = 0
        for (cheat in cheats) {
            val result = CheatCheck.check(cheat, CheatType.AUTO, ds)
            val good = result.cheat
            if (good == null) {
                badCheats++
                badLines += result.bad.size
                continue
            }
            // The same code lines count as the same cheat, whatever its name.
            if (list.any { it.lines == good.lines }) {
                duplicates++
                continue
            }
            list.add(good.copy(enabled = false))
            added++
        }
        if (added > 0) save(list)
        return Import(added, badCheats, badLines, duplicates)
    }

    /** RetroArch `.cht`: `cheatN_desc`, `cheatN_code` (codes joined by `+`) and `cheatN_enable`. */
    private fun parseRetroArch(text: String, fallbackName: String): List<Cheat> {
        val keys = HashMap<String, String>()
        for (line in text.lines()) {
            val key = line.substringBefore('=').trim()
            if ('=' !in line || key.isEmpty()) continue
            keys[key] = line.substringAfter('=').trim().removeSurrounding("\"")
        }
        val count = keys["cheats"]?.toIntOrNull() ?: 0
        return (0 until count).mapNotNull { i ->
            val code = keys["cheat${i}_code"].orEmpty()
            val lines = CheatCodes.normalize(code)
            if (lines.isEmpty()) return@mapNotNull null
            Cheat(
                keys["cheat${i}_desc"].orEmpty().ifBlank { fallbackName },
                lines,
                enabled = keys["cheat${i}_enable"] == "true",
            )
        }
    }

    companion object {
        private const val DEFAULT_NAME = "CHEAT"
        private val RA_COUNT = Regex("""(?m)^\s*cheats\s*=""")

        /** The folder of all games' cheat files under [filesDir]. */
        fun dir(filesDir: Path): Path = filesDir / "cheats"

        /** The store of the game whose cheat key is [crc]. */
        fun forCrc(filesDir: Path, crc: String): CheatStore = CheatStore(dir(filesDir) / "${crc.lowercase()}.cheats")
    }
}
