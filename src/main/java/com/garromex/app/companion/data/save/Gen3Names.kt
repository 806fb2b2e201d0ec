package com.garromex.app.companion.data.save

/**
 * The Gen 3 character table, only what nicknames and box names need: space,
 * digits, both cases and some punctuation. The encoder refuses any other
 * character.
 */
internal object Gen3Names {
    const val NICKNAME_MAX = 10
    const val BOX_NAME_MAX = 8

    private val chars: Map<Char, Int> = buildMap {
        put(' ', 0x00)
        // Digits and letters are contiguous runs: '0' to '9' are 0xA1 to 0xAA, 'A' to 'Z' 0xBB to
        // 0xD4, 'a' to 'z' 0xD5 to 0xEE.
        for (i in 0..9) put('0' + i, 0xA1 + i)
        for (i in 0..25) {
            put('A' + i, 0xBB + i)
            put('a' + i, 0xD5 + i)
        }
        put('!', 0xAB)
        put('?', 0xAC)
        put('.', 0xAD)
        put('-', 0xAE)
        put('…', 0xB0)
        put('“', 0xB1)
        put('”', 0xB2)
        put('‘', 0xB3)
        put('’', 0xB4)
        put('\'', 0xB4)  // straight quotes stand in for the pair they can't tell apart
        put('"', 0xB2)
        put('♂', 0xB5)
        put('♀', 0xB6)
        put(',', 0xB8)
        put('/', 0xBA)
        put('é', 0x1B)
    }

    /** True when every character has a code in the table. */
    fun encodable(s: String): Boolean =
        s.all { it in chars }

    /** Fixed-width, $FF-padded. */
    fun encode(s: String, size: Int): ByteArray {
        // Length counts Kotlin chars, one byte each; a name that is too long or unencodable throws
        // IllegalArgumentException.
        require(s.length <= size && encodable(s)) { "can't write \"$s\"" }
        // "Bob" in 10 bytes is three codes then seven 0xFF; a name exactly size long gets no 0xFF
        // at all.
        return ByteArray(size) { 0xFF.toByte() }.also { bytes ->
            s.forEachIndexed { i, ch -> bytes[i] = chars.getValue(ch).toByte() }
        }
    }

}
