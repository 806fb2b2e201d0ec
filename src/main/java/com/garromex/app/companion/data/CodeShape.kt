package com.garromex.app.companion.data

/**
 * A piece of game code looked for by its bytes: [pattern] holds one value per byte, -1 for a byte
 * that may be anything, and a patch writes [value] at [skip] bytes into it. It starts on a multiple
 * of [step]: 2 for a GBA's Thumb code, 1 for a Game Boy's.
 */
class CodeShape(val pattern: IntArray, val skip: Int, val value: ByteArray, val step: Int = 2) {
    fun matchesAt(rom: LittleEndianReader, at: Int): Boolean =
        at >= 0 && at % step == 0 && at + pattern.size <= rom.limit() &&
            pattern.indices.all { pattern[it] < 0 || rom[at + it].toInt() and 0xFF == pattern[it] }

    /** Every [step]-aligned place of the shape within the first [span] bytes. */
    fun scan(rom: LittleEndianReader, span: Int = SPAN): List<Int> =
        (0..minOf(rom.limit(), span) - pattern.size step step).filter { matchesAt(rom, it) }

    /** The write of [value] over the bytes found at [at] + [skip], at the address the core maps the ROM to. */
    fun write(rom: LittleEndianReader, at: Int): InstantText.Write {
        val o = at + skip
        return InstantText.Write(ROM_BASE + o, ByteArray(value.size) { rom[o + it] }, value)
    }

    companion object {
        const val ROM_BASE = 0x08000000L
        /** Game code sits in the first 2 MiB. */
        const val SPAN = 0x200000
    }
}
