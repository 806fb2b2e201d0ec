package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.Gen4Text

/** Reads a Gen 4 string of 2 bytes per character, ending at 0xFFFF or 0, trimmed of surrounding spaces */
fun gen4String(b: ByteArray, off: Int, chars: Int): String {
    // end is the index of the first 0xFFFF or 0 unit, or chars when neither appears.
    val end = (0 until chars).firstOrNull { val u = u16(b, off + it * 2); u == 0xFFFF || u == 0 } ?: chars
    if (end == 0) return ""
    val cut = b.copyOfRange(off, off + chars * 2)
    // Units after the terminator, including a 0 terminator, become 0xFFFF so that leftover bytes
    // never reach the decoder.
    for (i in end until chars) {
        cut[i * 2] = 0xFF.toByte()
        cut[i * 2 + 1] = 0xFF.toByte()
    }
    return Gen4Text.name(cut, 0, chars).trim()
}
