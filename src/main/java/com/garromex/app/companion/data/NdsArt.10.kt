package com.garromex.app.companion.data

import com.garromex.app.companion.data.save.Gen4GameData
import com.garromex.app.companion.data.save.Gen5GameData
import com.garromex.app.companion.data.save.Gen5Layout
import com.garromex.app.companion.data.save.SaveEditorHacks
import okio.FileHandle
import okio.FileSystem
import okio.Path

object NdsArt {
    @Volatile private var names: Names? = null

    private fun readGen5SaveTablesOf(rom: Path): Gen5GameData? {
        val n = readNames(rom) ?: return null
        if (!n.gen5) return null
        return FileSystem.SYSTEM.openReadOnly(rom).use { f ->
            val header = read(f, 0, 512)
            val gameCode = asciiString(header, 12, 4)

            // Only /a/0/0/2 and /a/0/1/6 are required; without either the whole result is null.
            val localLines = Narc(file(f, header, "/a/0/0/2") ?: return@use null).member(if (n.bw2) 374 else 182)?.let { Gen5Text.lines(it, n.russian) }
                ?: emptyList()
            val teraNarc = Narc(file(f, header, "/a/0/1/6") ?: return@use null)
            val layout = if (n.bw2) Gen5Layout.B2W2 else Gen5Layout.BW
            val evoNarc = file(f, header, "/a/0/1/8")?.let { Narc(it) }
            val formePoolNarc = file(f, header, "/a/0/1/9")?.let { Narc(it) }
            val umbraNarc = file(f, header, "/a/0/2/1")?.let { Narc(it) }
            val formeSdNarc = file(f, header, "/a/0/2/4")?.let { Narc(it) }

            // Entries are 4 bytes and stop at the first type of 0xFFFF; pairs come out as value to
            // type.
            val evolutions = List(650) { p ->
                val bytes = evoNarc?.member(p) ?: return@List emptyList()
                (0 until bytes.size / 4).map { u16(bytes, it * 4) to u16(bytes, it * 4 + 2) }
                    .takeWhile { it.first != 0xFFFF }
                    .map { (type, value) -> value to type }
            }
            // Entries with a zero first field are dropped, not treated as a terminator.
            val formeData = List(650) { p ->
                val bytes = formePoolNarc?.member(p) ?: return@List emptyList()
                (0 until bytes.size / 6).map { Triple(u16(bytes, it * 6), u16(bytes, it * 6 + 2), u16(bytes, it * 6 + 4)) }
                    .filter { it.first != 0 }
            }
            val formeSdExcept = IntArray(umbraNarc?.size ?: 0) { i ->
                umbraNarc?.member(i)?.takeIf { it.size > 5 }?.let { it[5].toInt() and 0xFF } ?: 0
            }
            // Index 0 is always -1; bits 7..10 of the u16 at offset 8 give 0..15, e.g. 0x0380
            // gives 7.
            val formeLocDat = IntArray(formeSdNarc?.size ?: 0) { i ->
                if (i == 0) -1
                else formeSdNarc?.member(i)?.takeIf { it.size >= 10 }?.let { (u16(it, 8) shr 7) and 0xF } ?: -1
            }
            // 1300 bytes holds 650 u16 entries; 999 maps to -1, and a shorter member gives an
            // empty array.
            val regionalDex = teraNarc.member(layout.regionalMember)
                ?.takeIf { it.size >= 1300 }
                ?.let { bytes -> IntArray(650) { val v = u16(bytes, it * 2); if (v == 999) -1 else v } }
                ?: IntArray(0)
            val formCount = List(650) { teraNarc.member(it) }

            val export = when (gameCode[3]) {
                'F' -> 3 // French
                'I' -> 4 // Italian
                'S' -> 7 // Spanish
                'K' -> 8 // Korean
                'J' -> 1 // Japanese
                'D' -> 5 // German
                else -> 2 // English
            }
            val tm = gen5TmMoves(f, header) ?: tmMovesBlack
            val family = if (Black2Redux.matches(cartReader(f))) "redux" else "retail"
            Gen5GameData(n.species, n.moves, n.items, localLines, formCount, export, layout, evolutions, formeData, formeSdExcept, formeLocDat, regionalDex, tm, family)
        }
    }

    /** Finds the 101-entry TM/HM move table in the ARM9: the first offset whose
     *  first 18 entries equal [tmMovesBlack] and whose entries all lie in 1..1023.
     *  Entries 92..94 are taken from 98..100 and 95..100 from 92..97.
     *  Returns null when no such table is found. */
    private fun gen5TmMoves(f: FileHandle, header: ByteArray): IntArray? {
        val arm9 = Gen5Lz.arm9(f, header)?.bytes ?: return null
        // Each candidate needs 202 bytes (101 u16 entries), so the scan stops 202 bytes before the
        // end; an ARM9 shorter than that yields null.
        for (at in 0..arm9.size - 202 step 2) {
            if ((0 until 18).any { u16(arm9, at + it * 2) != tmMovesBlack[it] }) continue
            val raw = IntArray(101) { u16(arm9, it * 2 + at) }
            if (raw.any { it !in 1..1023 }) continue
            // Example: result[92] is raw[98], result[95] is raw[92], result[100] is raw[97];
            // indices 0..91 are copied as is.
            return IntArray(101) { i -> if (i < 92) raw[i] else if (i < 95) raw[i + 6] else raw[i - 3] }
        }
        return null
    }

    fun readSaveTables(rom: Path): Gen4GameData? {
        val data = readSaveTablesOf(rom)
        // Non-retail families are rejected unless SaveEditorHacks.enabled is set.
        return if (data == null || data.family != "retail" && !SaveEditorHacks.enabled) null else data
    }
}
