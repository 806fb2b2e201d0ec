package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * Builds a FireRed/LeafGreen patch that rewrites two bytes at each of [SITES].
 * Null unless every pattern occurs exactly once in the ROM.
 */
internal object EvolutionUnlock {
    private const val ROM_BASE = 0x08000000L

    // (pattern, offset of the two rewritten bytes inside it, replacement bytes)
    private val SITES = listOf(
        Triple("a85e972814dd", 4, "14e0"),
        Triple("e05e97280fdd", 4, "0fe0"),
        Triple("5146972907d8", 4, "c046"),
        Triple("0004000c972808d90020", 6, "08e0"),
    )

    fun find(path: Path): HmFree.Patch? = runCatching {
        // Any failure opening or reading the file yields null.
        find(FileSystem.SYSTEM.source(path).buffer().use { it.readByteArray() })
    }.getOrNull()

    fun find(rom: ByteArray): HmFree.Patch? {
        val game = RomRandomizer.recognise(rom) ?: return null
        // FireRed and LeafGreen only.
        if (game.code != "BPRE" && game.code != "BPGE") return null
        val writes = ArrayList<InstantText.Write>()
        for ((pattern, skip, replacement) in SITES) {
            // A missing or repeated pattern abandons the whole patch, so no partial set of writes
            // is returned.
            val at = only(rom, hex(pattern)) ?: return null
            val site = at + skip
            // Keeps the two current ROM bytes next to the replacement, at the file offset shifted
            // by ROM_BASE.
            writes.add(InstantText.Write(site + ROM_BASE, rom.copyOfRange(site, site + 2), hex(replacement)))
        }
        return HmFree.Patch(writes)
    }

    /** The single halfword-aligned offset of [pat] in the first 2 MiB; null if absent or repeated. */
    private fun only(rom: ByteArray, pat: ByteArray): Int? {
        // When the ROM is shorter than the pattern this is negative, the loop never runs and the
        // result is null.
        val last = minOf(rom.size, 0x200000) - pat.size
        var found: Int? = null
        for (i in 0..last step 2) {
            if (rom[i] == pat[0] && pat.indices.all { rom[i + it] == pat[it] }) {
                if (found != null) return null
                found = i
            }
        }
        return found
    }

    private fun hex(s: String): ByteArray =
        ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
