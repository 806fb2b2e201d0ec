package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.Gen3Text

/** Extracts a gen 3 ROM's type names from its type-name table. */
object Gen3TypeNames {

    private const val EOS = 0xFF

    // Gen 3 charmap: FF-terminated strings, A-Z / a-z / 0-9 and a few glyphs.
    private val CHARS: Map<Char, Int> = buildMap {
        put(' ', 0x00); put('?', 0xAC); put('-', 0xAE); put('.', 0xAD)
        for (i in 0..9) put('0' + i, 0xA1 + i)
        for (i in 0..25) {
            put('A' + i, 0xBB + i); put('a' + i, 0xD5 + i)
        }
    }

    private fun enc(s: String) = s.map { CHARS.getValue(it).toByte() }.toByteArray()

    private fun at(rom: ByteArray, i: Int, p: ByteArray) =
        i >= 0 && i + p.size <= rom.size && p.indices.all { rom[i + it] == p[it] }

    /** Type index -> name, or null when no type-name table is found. */
    fun find(rom: ByteArray): Map<Int, String>? {
        var best: Map<Int, String>? = null
        // Try upper-case names first, then title case.
        for (normal in listOf("NORMAL", "Normal")) {
            val anchor = enc(normal) + EOS.toByte()
            val fights = listOf(enc("FIGHT"), enc("Fight"), enc("FIGHTING"), enc("Fighting"))
            val flights = listOf(enc("FLYING"), enc("Flying"))
            for (t in 0 until rom.size - anchor.size) {
                if (!at(rom, t, anchor)) continue
                for (stride in 7..64) {
                    // FIGHT one stride after NORMAL and FLYING two strides after it show that
                    // entries have a fixed width.
                    if (fights.none { at(rom, t + stride, it) }) continue
                    if (flights.none { at(rom, t + 2 * stride, it) }) continue
                    // A "NONE" entry one stride before NORMAL starts the table when present.
                    val noneAt = listOf("NONE", "None").firstOrNull { at(rom, t - stride, enc(it) + EOS.toByte()) }
                    // When NONE is present it takes index 0 and NORMAL index 1; otherwise NORMAL
                    // is index 0.
                    val base = if (noneAt != null) t - stride else t
                    // Names are upper-cased by read, so this drops a "None" entry as well. Indices
                    // stay relative to base.
                    val read = read(rom, base, stride).filterValues { it != "NONE" }
                    // Only a strictly larger table replaces the current one, so on a tie the
                    // earlier match is kept, including upper-case before title case.
                    if (read.size > (best?.size ?: 0)) best = read
                }
            }
        }
        return best
    }

    private fun read(rom: ByteArray, base: Int, stride: Int): Map<Int, String> {
        val out = mutableMapOf<Int, String>()
        for (i in 0 until 32) {
            val off = base + i * stride
            if (off + stride > rom.size) break
            // An entry with no terminator in its first min(stride, 16) bytes is skipped, but its
            // index is still used.
            val eos = (0 until minOf(stride, 16)).firstOrNull { rom[off + it].toInt().and(0xFF) == EOS } ?: continue
            // Names shorter than three characters are skipped.
            if (eos < 3) continue
            val name = Gen3Text.decode(rom, off, eos).trim()
            if (name.length >= 3 && name.all { it.isLetter() || it == '?' }) out[i] = name.uppercase()
        }
        return out
    }
}
