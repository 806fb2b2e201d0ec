/*
 * Imports a three-cheat RetroArch cht text into a CheatStore keyed by CRC, then reloads it through
 * a second store built from the lowercase form of that CRC. The import result counts what was
 * added, what was rejected and what repeated. The reload shows which cheats were kept, that a plus
 * sign splits one code into separate lines, and that cheats are stored disabled even when the file
 * enables them.
 */
package com.garromex.app.cheats

import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CheatStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun retroArchCheatFileIsParsedCheckedAndStoredOff() {
        val files = tmp.root.toOkioPath()
        val store = CheatStore.forCrc(files, "1A2B3C4D")
        val cht = """
            cheats = 3

            cheat0_desc = "Max money"
            cheat0_code = "0211D71C+0000FFFF"
            cheat0_enable = true

            cheat1_desc = "Broken"
            cheat1_code = "0211D71C+XYZ"

            cheat2_desc = "Walk through walls"
            cheat2_code = "12345678 9ABCDEF0+0211D720 00000001"
        """.trimIndent()

        val r = store.import(cht, "fallback", ds = true)
        // Cheat 1's line "XYZ" is the one bad line, which makes it the one bad cheat, so only
        // cheats 0 and 2 are added.
        assertEquals(listOf(2, 1, 1, 0), listOf(r.added, r.badCheats, r.badLines, r.duplicates))

        val again = CheatStore.forCrc(files, "1a2b3c4d").load()
        assertEquals(listOf("Max money", "Walk through walls"), again.map { it.name })
        assertEquals(listOf("12345678 9ABCDEF0", "0211D720 00000001"), again[1].lines)
        assertEquals(listOf(false, false), again.map { it.enabled })
        // A second import of the same file only finds repeats.
        assertEquals(2, store.import(cht, "fallback", ds = true).duplicates)
    }
}
