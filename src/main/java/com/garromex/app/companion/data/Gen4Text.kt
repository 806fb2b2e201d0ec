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

    /**
     * The strings of a Gen 4 message file: a count and a seed, then one (offset, length) pair per
     * string masked with a key from the seed and the string's number, then the strings, each code
     * masked with a key that steps per code. Entries that run past the file become "".
     */
    fun lines(file: ByteArray): List<String> {
        if (file.size < 4) return emptyList()
        fun u16(o: Int) = (file[o].toInt() and 0xFF) or ((file[o + 1].toInt() and 0xFF) shl 8)
        fun u32(o: Int) = u16(o).toLong() or (u16(o + 2).toLong() shl 16)
        val count = u16(0)
        val seed = u16(2).toLong()
        return (0 until count).map { i ->
            val at = 4 + i * 8
            if (at + 8 > file.size) return@map ""
            val k = (765L * (i + 1) * seed) and 0xFFFF
            val mask = k or (k shl 16)
            val off = (u32(at) xor mask).toInt()
            val len = (u32(at + 4) xor mask).toInt()
            if (off < 0 || len < 0 || off + len * 2 > file.size) return@map ""
            var key = (0x91BD3 * (i + 1)) and 0xFFFF
            val codes = ByteArray(len * 2)
            for (c in 0 until len) {
                val v = u16(off + c * 2) xor key
                codes[c * 2] = v.toByte(); codes[c * 2 + 1] = (v shr 8).toByte()
                key = (key + 0x493D) and 0xFFFF
            }
            name(codes, 0, len)
        }
    }

    /** The text of one character code, or null when the table has none for it. */
    fun charOf(code: Int): String? = chars[code]

    /**
     * Where string [line] of message file [file] stands: its byte offset in the file and its
     * length in codes (the end code included), unmasked as in [lines].
     */
    fun span(file: ByteArray, line: Int): Pair<Int, Int> {
        fun u16(o: Int) = (file[o].toInt() and 0xFF) or ((file[o + 1].toInt() and 0xFF) shl 8)
        fun u32(o: Int) = u16(o).toLong() or (u16(o + 2).toLong() shl 16)
        val seed = u16(2).toLong()
        val at = 4 + line * 8
        val k = (765L * (line + 1) * seed) and 0xFFFF
        val mask = k or (k shl 16)
        return (u32(at) xor mask).toInt() to (u32(at + 4) xor mask).toInt()
    }

    /** The unmasked codes of string [line] of message file [file], the end code included. */
    fun codes(file: ByteArray, line: Int): IntArray {
        val (off, len) = span(file, line)
        var key = (0x91BD3 * (line + 1)) and 0xFFFF
        return IntArray(len) { c ->
            val at = off + c * 2
            val v = ((file[at].toInt() and 0xFF) or ((file[at + 1].toInt() and 0xFF) shl 8)) xor key
            key = (key + 0x493D) and 0xFFFF
            v
        }
    }

    /**
     * Writes [codes] and an end code over string [line] of message file [file], masked as the
     * file masks it, and fills the rest of the string with end codes. The string keeps its place
     * and length, so [codes] must fit in it.
     */
    fun rewrite(file: ByteArray, line: Int, codes: IntArray) {
        val (off, len) = span(file, line)
        require(codes.size < len) { "line $line holds ${len - 1} codes, not ${codes.size}" }
        var key = (0x91BD3 * (line + 1)) and 0xFFFF
        for (c in 0 until len) {
            val v = codes.getOrElse(c) { EOS } xor key
            file[off + c * 2] = v.toByte(); file[off + c * 2 + 1] = (v shr 8).toByte()
            key = (key + 0x493D) and 0xFFFF
        }
    }

    /** The codes of [text], without the end code; null when a character has no code. */
    fun encode(text: String): IntArray? =
        IntArray(text.length) { codes[text[it].toString()] ?: return null }
}
