package com.garromex.app.companion.data

/**
 * Gen 4 (DS) text: 16-bit little-endian character codes, 0xFFFF ending a string.
 *
 * The tree holds no values for the Gen 4 character table (see the README), so [chars] is
 * declared empty: until it holds the table, codes decode to nothing and [encode] refuses any
 * text with a character in it.
 */
object Gen4Text {
    private const val EOS = 0xFFFF

    /** Character code to its text. */
    internal val chars: Map<Int, String> = emptyMap()

    private val codes: Map<String, Int> by lazy {
        HashMap<String, Int>().also { m -> chars.forEach { (c, s) -> m.putIfAbsent(s, c) } }
    }

    /** The name of at most [max] codes at [off], ended early by 0xFFFF. */
    fun name(b: ByteArray, off: Int, max: Int): String = buildString {
        for (i in 0 until max) {
            val at = off + i * 2
            if (at < 0 || at + 1 >= b.size) break
            val c = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)
            if (c == EOS) break
            chars[c]?.let(::append)
        }
    }

    /** The codes of [text], without the end code; null when a character has no code. */
    fun encode(text: String): IntArray? =
        IntArray(text.length) { codes[text[it].toString()] ?: return null }
}
