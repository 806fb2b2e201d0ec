package com.garromex.app.companion.data

/**
 * Decodes an 8-bit paletted GX texture: width and height at the start, pixel data laid out in 8x4 tiles,
 * and a 256-entry RGB5A3 palette.
 */
object GxTexture {
    /** The texture as an image, or null if the header doesn't fit the data. */
    fun decode(tex: ByteArray): RomArt.Image? {
        // The header is read up to the palette offset at byte 72, so shorter data can't hold one.
        if (tex.size < 128) return null
        val w = u16(tex, 0)
        val h = u16(tex, 2)
        var off = u32(tex, 40).toInt()
        val pal = u32(tex, 72).toInt()
        // The palette is 256 two-byte colours, so it needs 512 bytes after its offset.
        if (w == 0 || h == 0 || w * h + off > tex.size || pal + 512 > tex.size) return null
        val palette = IntArray(256)
        for (i in 0 until 256) {
            palette[i] = rgb5a3(u16(tex, i * 2 + pal))
        }
        val img = RomArt.Image(w, h)
        // Pixels come in 8x4 tiles; padding pixels outside the image are skipped but still consume a byte.
        for (by in 0 until h step 4) {
            for (bx in 0 until w step 8) {
                for (y in 0 until 4) {
                    for (x in 0 until 8) {
                        // With w = 10, the second tile column covers x 8..15, so each of its rows
                        // skips six pixels.
                        val px = bx + x
                        val py = by + y
                        if (px < w && py < h) {
                            img.argb[py * w + px] = palette[tex[off].toInt() and 0xff]
                        }
                        off++
                    }
                }
            }
        }
        return img
    }

    /** One RGB5A3 colour as ARGB: opaque RGB555 when the top bit is set, else 3-bit alpha with RGB444. */
    fun rgb5a3(v: Int): Int {
        // 0xFFFF gives opaque white because 31 * 255 / 31 = 255. In the other form, a 4-bit 15
        // becomes 15 * 17 = 255.
        return if ((v and 0x8000) != 0) {
            0xff000000.toInt() or
                ((v shr 10 and 0x1f) * 255 / 31 shl 16) or
                ((v shr 5 and 0x1f) * 255 / 31 shl 8) or
                ((v and 0x1f) * 255 / 31)
        } else {
            ((v shr 12 and 7) * 255 / 7 shl 24) or
                ((v shr 8 and 0xf) * 17 shl 16) or
                ((v shr 4 and 0xf) * 17 shl 8) or
                ((v and 0xf) * 17)
        }
    }
}

/**
 * Big-endian: the byte at o is the high byte.
 */
private fun u16(b: ByteArray, o: Int) = b[o].toInt() and 0xFF shl 8 or (b[o + 1].toInt() and 0xFF)
private fun u32(b: ByteArray, o: Int) = u16(b, o).toLong() shl 16 or u16(b, o + 2).toLong()
