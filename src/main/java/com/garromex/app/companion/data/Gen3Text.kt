package com.garromex.app.companion.data

/**
 * The Gen 3 (GBA) Western character set: decodes game text to a String and encodes names back.
 * 0xFF ends a string, 0xFE is a line break, 0xFD n inserts text buffer n and 0xFC starts a
 * control code whose argument bytes are skipped. Bytes with no character decode to U+FFFD.
 */
object Gen3Text {
    private const val EOS = 0xFF
    private const val NEWLINE = 0xFE
    private const val BUFFER = 0xFD
    private const val CONTROL = 0xFC

    private val table: Array<String?> = arrayOfNulls<String>(256).also { t ->
        t[0x00] = " "
        "ÀÁÂÇÈÉÊËÌ".forEachIndexed { i, c -> t[0x01 + i] = c.toString() }
        "ÎÏÒÓÔŒÙÚÛÑßàá".forEachIndexed { i, c -> t[0x0B + i] = c.toString() }
        "çèéêëì".forEachIndexed { i, c -> t[0x19 + i] = c.toString() }
        "îïòóôœùúûñºª".forEachIndexed { i, c -> t[0x20 + i] = c.toString() }
        t[0x2D] = "&"; t[0x2E] = "+"; t[0x34] = "Lv"; t[0x35] = "="; t[0x36] = ";"
        t[0x51] = "¿"; t[0x52] = "¡"; t[0x5A] = "Í"; t[0x5B] = "%"; t[0x5C] = "("; t[0x5D] = ")"
        t[0x68] = "â"; t[0x6F] = "í"
        t[0x79] = "↑"; t[0x7A] = "↓"; t[0x7B] = "←"; t[0x7C] = "→"; t[0x85] = "<"; t[0x86] = ">"
        for (i in 0..9) t[0xA1 + i] = ('0' + i).toString()
        "!?.-·…“”‘’♂♀$,×/".forEachIndexed { i, c -> t[0xAB + i] = c.toString() }
        for (i in 0 until 26) {
            t[0xBB + i] = ('A' + i).toString()
            t[0xD5 + i] = ('a' + i).toString()
        }
        "▶:ÄÖÜäöü".forEachIndexed { i, c -> t[0xEF + i] = c.toString() }
    }

    private val codes: Map<String, Int> by lazy {
        HashMap<String, Int>().also { m -> table.forEachIndexed { b, s -> if (s != null) m.putIfAbsent(s, b) } }
    }

    /** Argument bytes after 0xFC for each control code; codes not listed take one. */
    private val controlArgs = mapOf(0x09 to 0, 0x0A to 0, 0x0C to 1, 0x10 to 2, 0x15 to 0, 0x16 to 0, 0x17 to 0, 0x18 to 0)

    /**
     * Decodes [len] bytes from [off], stopping at 0xFF; 0xFD n becomes [buffers] entry n (or nothing).
     */
    fun decode(
        bytes: ByteArray,
        off: Int = 0,
        len: Int = bytes.size - off,
        buffers: Map<Int, String> = emptyMap(),
    ): String {
        val end = minOf(bytes.size, off + len)
        val sb = StringBuilder()
        var i = off
        while (i < end) {
            val b = bytes[i].toInt() and 0xFF
            when (b) {
                EOS -> break
                NEWLINE, 0xFA, 0xFB -> sb.append('\n')
                BUFFER -> {
                    if (i + 1 < end) buffers[bytes[i + 1].toInt() and 0xFF]?.let { sb.append(it) }
                    i++
                }
                CONTROL -> {
                    val code = if (i + 1 < end) bytes[i + 1].toInt() and 0xFF else 0
                    i += 1 + (controlArgs[code] ?: 1)
                }
                else -> sb.append(table[b] ?: "\uFFFD")
            }
            i++
        }
        return sb.toString()
    }

    /** The bytes of [text] without a terminator, or null when a character has no code. */
    fun encode(text: String): ByteArray? {
        val out = ArrayList<Byte>(text.length)
        for (c in text) {
            val b = if (c == '\n') NEWLINE else codes[c.toString()] ?: return null
            out += b.toByte()
        }
        return out.toByteArray()
    }

    /** A byte-to-byte table that folds lower-case letters (plain, accented, umlauts) onto upper case. */
    fun foldTable(): IntArray = IntArray(256) { b ->
        val s = table[b]
        if (s == null || s.length != 1 || !s[0].isLowerCase()) b
        else codes[s.uppercase()] ?: b
    }
}
