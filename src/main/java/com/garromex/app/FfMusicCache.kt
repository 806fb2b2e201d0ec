package com.garromex.app

import com.garromex.app.companion.data.readBytes

import okio.Path

/** Read a stereo PCM16 RIFF/WAVE whose data chunk starts at byte 36 and return
 * both the declared sample rate and the interleaved samples. Any other header
 * returns null; the data length is clipped to the file and to whole frames. */
fun readWav(file: Path): Pair<Int, ShortArray>? {
    val b = file.readBytes()
    fun ascii(o: Int) = b.decodeToString(o, o + 4)
    fun le16(o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)
    fun le32(o: Int) = le16(o) or (le16(o + 2) shl 16)
    // The header must be at least 44 bytes, PCM (format 1), 2 channels, 16 bits.
    if (b.size < 44
        || ascii(0) != "RIFF" || ascii(8) != "WAVE" || ascii(12) != "fmt "
        || ascii(36) != "data" || le16(20) != 1 || le16(22) != 2 || le16(34) != 16
    ) return null
    // A negative declared size becomes 0. Masking rounds down to 4-byte frames, so 1003 becomes
    // 1000.
    val size = minOf(le32(40), b.size - 44).coerceAtLeast(0) and 3.inv()
    return le32(24) to ShortArray(size / 2) { i -> le16(44 + 2 * i).toShort() }
}
