package com.garromex.app.companion.data.save

/**
 * Locates data tables in a Gen 3 ROM by searching for known text in the
 * game's own character encoding.
 */
object Gen3RomScan {

    private fun enc(text: String): ByteArray {
        return ByteArray(text.length) { i ->
            val c = text[i].code
            val b = if (c in 'A'.code..'Z'.code) 0xBB + (c - 'A'.code)
            else if (c in 'a'.code..'z'.code) 0xD5 + (c - 'a'.code)
            else if (c == ' '.code) 0x00
            else throw IllegalStateException("no byte for ${c.toChar()}")
            b.toByte()
        }
    }

    private fun find(rom: ByteArray, pattern: ByteArray, start: Int = 0): Int {
        outer@ for (i in start..rom.size - pattern.size) {
            for (j in pattern.indices) if (rom[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    private fun all(rom: ByteArray, pattern: ByteArray) =
        generateSequence(find(rom, pattern)) { find(rom, pattern, it + 1).takeIf { r -> r >= 0 } }
            .takeWhile { it >= 0 }

    /** Finds [first] with [second] exactly [stride] bytes after it, in upper or
     *  title case, and returns the GBA address [stride] bytes before the match. */
    private fun named(rom: ByteArray, first: String, second: String, stride: Int): Long? {
        for (case in listOf<(String) -> String>({ it.uppercase() }, {
            it.split(*charArrayOf()).joinToString(" ") { w ->
                w.lowercase().replaceFirstChar { c -> c.uppercase() } } })) {
            val needle = enc(case(first)) + byteArrayOf()
            val sibling = enc(case(second))
            for (hit in all(rom, needle)) {
                if (hit - stride < 0 || hit + stride + sibling.size > rom.size) continue
                val sitsThere = sibling.indices.all { j ->
                    rom[hit + stride + j] == sibling[j] }
                if (sitsThere) return hit + 0x08000000L - stride
            }
        }
        return null
    }

    fun speciesNames(rom: ByteArray): Long? = named(rom, "BULBASAUR", "IVYSAUR", 11)

    fun moveNames(rom: ByteArray): Long? = named(rom, "POUND", "KARATE CHOP", 13)

    /** GBA address of the first 4-byte-aligned run of twelve zero bytes. */
    fun battleMoves(rom: ByteArray): Long? =
        all(rom, ByteArray(12) + byteArrayOf())
            .firstOrNull { it % 4 == 0 }?.plus(0x08000000L)

    /** Finds the Master Ball name at a 4-byte-aligned offset with 1 at +14 and
     *  0 at -30; the item table starts 44 bytes before it. */
    fun items(rom: ByteArray): Long? {
        for (name in listOf("MASTER BALL", "Master Ball")) {
            for (hit in all(rom, enc(name) + byteArrayOf())) {
                if (hit % 4 != 0 || hit < 44) continue
                if (u16(rom, hit + 14) == 1 && u16(rom, hit - 30) == 0)
                    return hit + 0x08000000L - 44
            }
        }
        return null
    }
}
