package com.garromex.app.companion.data

object Gfx {
    /** True when [ptr] points into the GBA cartridge ROM (0x08000000 up to 32 MB). */
    fun inRom(ptr: Long): Boolean = ptr in 0x08000000L until 0x0A000000L

    /** Unsigned 32-bit little-endian value at [o]. */
    fun u32(b: ByteArray, o: Int): Long = u32le(b, o)

    /**
     * A [tilesW] x [tilesH] tile 4bpp image from [gfx] at [gfxOff], coloured by the 16-colour
     * GBA palette in [pal] at [palOff]; colour 0 is transparent.
     */
    fun decode4bpp(gfx: ByteArray, gfxOff: Int, pal: ByteArray, palOff: Int, tilesW: Int, tilesH: Int): RomArt.Image =
        RomArt.sprite(gfx.copyOfRange(gfxOff, gfx.size), RomArt.palette(pal.copyOfRange(palOff, minOf(pal.size, palOff + 32))),
            tilesW * 8, tilesH * 8)

    /**
     * Decodes GBA LZ77 (type 0x10) data from [at]: a 4-byte header with the output size, then
     * flag bytes, each for eight literal bytes or 2-byte back references. Stops early, with a
     * shorter result, when the input runs out.
     */
    fun lz77(src: ByteArray, at: Int = 0): ByteArray {
        require(at + 4 <= src.size && src[at].toInt() == 0x10) { "not LZ77 data" }
        val size = (src[at + 1].toInt() and 0xFF) or ((src[at + 2].toInt() and 0xFF) shl 8) or
            ((src[at + 3].toInt() and 0xFF) shl 16)
        val out = ByteArray(size)
        var o = 0
        var p = at + 4
        while (o < size && p < src.size) {
            val flags = src[p++].toInt() and 0xFF
            for (bit in 7 downTo 0) {
                if (o >= size || p >= src.size) break
                if (flags and (1 shl bit) == 0) {
                    out[o++] = src[p++]
                } else {
                    if (p + 1 >= src.size) { p = src.size; break }
                    val b1 = src[p].toInt() and 0xFF
                    val b2 = src[p + 1].toInt() and 0xFF
                    p += 2
                    val len = (b1 ushr 4) + 3
                    val disp = ((b1 and 0x0F) shl 8 or b2) + 1
                    if (disp > o) throw IllegalArgumentException("LZ77 reference before the start")
                    repeat(len) { if (o < size) { out[o] = out[o - disp]; o++ } }
                }
            }
        }
        return if (o == size) out else out.copyOf(o)
    }
}
