package com.garromex.app.companion.ui.theme

// Pure byte-level rule for "is this picture animated?". It only reads header
// and chunk bytes, with no decoding, so it never depends on the platform.
object PictureMotion {

    /** True when [b] look like an animated GIF or animated WebP. A static
     *  GIF or a static WebP reports false, and so does anything the scanner
     *  can't see into. */
    fun isAnimated(b: ByteArray): Boolean = when (PictureKind.of(b)) {
        // Stops counting at two, because a second frame is all it takes to prove motion, so long
        // GIFs are not walked to the end.
        PictureKind.GIF -> gifFrames(b, stopAt = 2) >= 2
        PictureKind.WEBP -> webpAnimated(b)
        else -> false   // other formats are reported as still
    }

    /** The picture's dimensions read from the header bytes alone. Null for
     *  anything the header scanners can't see into (formats other than GIF
     *  and WebP, or too few bytes). */
    fun size(b: ByteArray): Pair<Int, Int>? = when (PictureKind.of(b)) {
        // GIF logical screen descriptor: width/height LE u16 at byte 6.
        PictureKind.GIF -> if (b.size >= 10) {
            (u8(b, 6) or (u8(b, 7) shl 8)) to
                (u8(b, 8) or (u8(b, 9) shl 8))
        } else null
        PictureKind.WEBP -> webpSize(b)
        else -> null
    }

    /**
     * Kotlin bytes are signed, so masking turns -1 into 255.
     */
    private fun u8(b: ByteArray, at: Int): Int = b[at].toInt() and 0xFF

    /** Dimensions off the first WebP chunk; null when we can't see in. */
    private fun webpSize(b: ByteArray): Pair<Int, Int>? {
        // No branch below reads past byte 29, so this one check covers all of them.
        if (b.size < 30) return null
        // Bytes 0–11 are the RIFF header (RIFF, size, WEBP), and the first chunk id sits at 12–15.
        val chunk = (12..15).map { u8(b, it).toChar() }.joinToString("")
        return when (chunk) {
            // VP8X: 24-bit LE (width-1) at 24, (height-1) at 27.
            "VP8X" -> (1 + (u8(b, 24) or (u8(b, 25) shl 8) or (u8(b, 26) shl 16))) to
                (1 + (u8(b, 27) or (u8(b, 28) shl 8) or (u8(b, 29) shl 16)))
            // VP8 lossy: 14-bit width at 26, 14-bit height at 28.
            "VP8 " -> ((u8(b, 26) or (u8(b, 27) shl 8)) and 0x3FFF) to
                ((u8(b, 28) or (u8(b, 29) shl 8)) and 0x3FFF)
            // VP8L lossless: 14+14 packed bits (size-1) starting at 21.
            "VP8L" -> {
                // These are four LE bytes at 21–24. Width-1 is in the low 14 bits and height-1 in
                // the next 14, so low bits of 99 give a width of 100.
                val bits = u8(b, 21) or (u8(b, 22) shl 8) or
                    (u8(b, 23) shl 16) or (u8(b, 24) shl 24)
                (1 + (bits and 0x3FFF)) to (1 + ((bits ushr 14) and 0x3FFF))
            }
            else -> null
        }
    }

    /** Counts image frames in a GIF, stopping as soon as [stopAt] is reached.
     *  Truncated or corrupt data simply stops the walk (returning the frames
     *  found so far), so this never throws. */
    fun gifFrames(b: ByteArray, stopAt: Int = Int.MAX_VALUE): Int {
        var frames = 0
        // 13 is the 6-byte signature plus the 7-byte logical screen descriptor, and the walk
        // starts after them.
        var i = 13
        if (b.size < 13) return 0
        // Byte 10 is the screen descriptor's packed field.
        val packed = b[10].toInt() and 0xFF
        // The global color table is 3 bytes times 2^(n+1) entries, so n = 7 gives 768 bytes.
        if (packed and 0x80 != 0) i += 3 * (1 shl ((packed and 0x7) + 1))

        while (i < b.size && frames < stopAt) {
            when (b[i].toInt() and 0xFF) {
                0x21 -> {                                  // extension: introducer + label
                    // Steps over the 0x21 introducer and the label byte, then the data sub-blocks.
                    i = skipSubBlocks(b, i + 2) ?: return frames
                }
                0x2C -> {                                  // image descriptor
                    frames++
                    if (i + 10 > b.size) return frames
                    // The packed field is the descriptor's last byte, and the descriptor is 10
                    // bytes counting the 0x2C.
                    val p = b[i + 9].toInt() and 0xFF
                    i += 10
                    // The local color table follows the same size rule as the global one.
                    if (p and 0x80 != 0) i += 3 * (1 shl ((p and 0x7) + 1))
                    i++                                    // LZW minimum code size
                    i = skipSubBlocks(b, i) ?: return frames
                }
                else -> return frames                      // 0x3B trailer or junk
            }
        }
        return frames
    }

    /** Walks GIF sub-blocks (length-prefixed, terminated by a zero byte).
     *  Returns the cursor just past the terminator, or null if it runs off
     *  the end of the buffer. */
    private fun skipSubBlocks(bytes: ByteArray, from: Int): Int? {
        var i = from
        while (i < bytes.size) {
            // A zero length is the terminator, and the cursor still moves one past it.
            val len = bytes[i].toInt() and 0xFF
            i += 1 + len
            if (len == 0) return i
        }
        // A length that jumps past the end also ends up here.
        return null
    }

    /** WebP is a RIFF container: chunks of [4-char id][u32 LE size][payload].
     *  Animation lives in the VP8X feature flags or in ANIM/ANMF chunks.
     *  Garbled chunk sizes bail out as still (never loop forever). */
    private fun webpAnimated(bytes: ByteArray): Boolean {
        // Read as a signed Int, sizes of 2^31 and above come out negative, which the check below
        // catches.
        fun u32(at: Int): Int = (bytes[at].toInt() and 0xFF) or
            ((bytes[at + 1].toInt() and 0xFF) shl 8) or
            ((bytes[at + 2].toInt() and 0xFF) shl 16) or
            ((bytes[at + 3].toInt() and 0xFF) shl 24)

        var i = 12
        // Each chunk header needs 8 bytes: a 4-byte id and a 4-byte size.
        while (i + 8 <= bytes.size) {
            val id = (0..3).map { (bytes[i + it].toInt() and 0xFF).toChar() }.joinToString("")
            val size = u32(i + 4)
            // Byte i+8 is the VP8X flags byte, and the bounds check covers a header-only chunk at
            // the very end.
            if (id == "VP8X" && i + 8 < bytes.size &&
                (bytes[i + 8].toInt() and 0x02) != 0) return true   // animation flag
            if (id == "ANIM" || id == "ANMF") return true
            if (size < 0) return false                     // unsigned overflow: bail
            if (size > bytes.size - i - 8) return false    // runs past the end: truncated
            // An odd size carries one pad byte, so size 5 advances 8 + 5 + 1 = 14.
            i += 8 + size + (size and 1)                   // chunks are word-aligned
        }
        return false                                       // truncated: can't see animation
    }
}
