package com.garromex.app.n3ds

import com.garromex.app.companion.data.Gen5Lz
import com.garromex.app.companion.data.RomArt
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Gen 6–7 Pokédex and item icons, lifted straight out of a 3DS ROMFS and written out as PNGs.
 */
object Gen6Icons {

    private const val W = 40
    private const val H = 30
    private const val VERSION = 1

    /** Dex asset path for a cached [extractTo] icon. */
    fun asset(index: Int): String = "$DIR/$index.png"

    /** Extracts every icon in the layout's bank, each drawn twice into a 40×80 sheet,
     *  skipped once a version marker matches. [layout] picks the bank. */
    @Throws(IOException::class)
    fun extractTo(cart: File, dir: File, layout: N3dsLayout = N3dsLayout.XY): Boolean {
        val built = File(dir, "${layout.artDir}/icons-built")
        // Bumping VERSION or swapping in a cart of another size changes the marker and forces a
        // fresh extraction.
        val marker = "v$VERSION ${cart.length()}"
        // An unreadable marker counts as a mismatch, so the icons are rebuilt rather than the call
        // failing.
        if (built.isFile && runCatching { built.readText() }.getOrNull() == marker) return false
        val bank = RomFs(cart).use { it.read(layout.iconPath) } ?: return false
        val files = Gen6Text.garcFiles(bank) ?: return false
        var count = 0
        files.forEachIndexed { i, bytes ->
            // Gen 7 banks are FLIM; Gen 6 ones are palettized 40×30 images.
            val f = if (layout.iconsGen7) decode7(bytes) else decode(bytes)
            if (f != null) {
                write(dir, layout.iconAsset(i), sheet(f).png())
                count++
            }
        }
        // No marker is written when nothing decoded, so the next call tries again.
        if (count == 0) return false
        built.parentFile?.mkdirs()
        // The marker is written only after every icon, so an interrupted run re-extracts on the
        // next call.
        built.writeText(marker)
        return true
    }

    /** Extract every item icon in the layout's item-icon bank, skipped once a version marker
     *  matches. No-op when the layout has no item-icon bank. */
    @Throws(IOException::class)
    fun extractItemsTo(cart: File, dir: File, layout: N3dsLayout): Boolean {
        val bankPath = layout.itemIconPath ?: return false
        val built = File(dir, "${layout.artDir}/items-built")
        val marker = "v$VERSION ${cart.length()}"
        if (built.isFile && runCatching { built.readText() }.getOrNull() == marker) return false
        val bank = RomFs(cart).use { it.read(bankPath) } ?: return false
        val files = Gen6Text.garcFiles(bank) ?: return false
        var count = 0
        files.forEachIndexed { i, bytes ->
            // Gen 7 item icons are 32×32 FLIM; Gen 6 ones are CLIM.
            val f = if (layout.iconsGen7) decodeItem7(bytes) else decodeItem(bytes)
            if (f != null) { write(dir, layout.itemIconAsset(i), f.png()); count++ }
        }
        if (count == 0) return false
        built.parentFile?.mkdirs()
        built.writeText(marker)
        return true
    }

    fun itemIconCount(cart: File, layout: N3dsLayout): Int {
        val p = layout.itemIconPath ?: return 0
        // Any read or parse failure counts as no icons.
        return runCatching { RomFs(cart).use { it.read(p) }?.let { Gen6Text.garcFiles(it)?.size } }.getOrNull() ?: 0
    }

    /**
     * Gen 6 item icon: a palettized CLIM whose width and height sit in the footer. The u16
     * palette count is at 0x02, the RGBA5551 palette from 0x04, then 8×8 Morton-ordered tiles
     * laid over the dimensions rounded up to powers of two.
     */
    fun decodeItem(file: ByteArray): RomArt.Image? {
        // A leading 0x11 marks an LZ-compressed file; a failed decompress rejects the icon.
        val bytes = if (file.isNotEmpty() && file[0].toInt() == 0x11) Gen5Lz.decompress(file) ?: return null
        else file
        // Smallest power of two, at least 8, covering n.
        fun pow2(n: Int): Int {
            var p = 8
            while (p < n) p *= 2
            return p
        }
        val size = bytes.size
        val footer = size - 40
        // The 40-byte footer starts with the magic; footer < 8 also keeps the string read in
        // bounds.
        if (footer < 8 || String(bytes, footer, 4, Charsets.US_ASCII) != "CLIM") return null
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val w = b.getShort(size - 12).toInt() and 0xffff
        val h = b.getShort(size - 10).toInt() and 0xffff
        // Each side must be 8..128, which bounds the tile grid at 16×16.
        if (w < 8 || w >= 129 || h < 8 || h >= 129) return null
        val count = b.getShort(2).toInt() and 0xffff
        // An 8bpp index reaches at most 256 entries, so larger counts are rejected.
        if (count == 0 || count > 256) return null
        val palOff = 4
        val dataOff = palOff + count * 2
        if (bytes.size < dataOff) return null
        // More than 16 colours cannot fit a 4-bit index.
        val is8 = count > 16
        val pal = IntArray(count) { i ->
            val v = b.getShort(palOff + i * 2).toInt() and 0xffff
            // With alpha bit 0 clear the entry is fully transparent (0).
            if ((v and 1) == 0) 0 else (0xff000000.toInt() or
                (expand5(v shr 11) shl 16) or (expand5(v shr 6) shl 8) or expand5(v shr 1))
        }
        // Tiles cover the padded size. For 40×30 this gives 64×32, which is 8×4 tiles.
        val tilesX = pow2(w) / 8
        val tilesY = pow2(h) / 8
        val out = RomArt.Image(w, h)
        for (t in 0 until tilesX * tilesY) {
            val ox = (t % tilesX) * 8
            val oy = (t / tilesX) * 8
            for (i in 0 until 0x40) {
                val idx = if (is8) {
                    val o = dataOff + t * 0x40 + i
                    // Reads past the end give index 0 rather than throwing.
                    if (o >= bytes.size) 0 else bytes[o].toInt() and 0xff
                } else {
                    val o = dataOff + t * 0x20 + i / 2
                    val byte = if (o >= bytes.size) 0 else bytes[o].toInt() and 0xff
                    // The even pixel of each pair takes the high nibble.
                    if (i % 2 == 1) byte and 0x0f else byte shr 4
                }
                // These lines de-interleave the Morton index: x takes bits 0, 2 and 4, y takes
                // bits 1, 3 and 5. For i = 45 (101101b), x = 3 and y = 6.
                val x = ox + (i and 1) + ((i shr 1) and 2) + ((i shr 2) and 4)
                val y = oy + ((i shr 1) and 1) + ((i shr 2) and 2) + ((i shr 3) and 4)
                // Padding beyond w×h and indices past the palette are skipped, and those pixels
                // are left unset.
                if (x < w && y < h && idx < count) out.argb[y * w + x] = pal[idx]
            }
        }
        return out
    }

    /**
     * Gen 7 item icon: a 32×32 FLIM of direct RGBA5551 pixels, stored bottom-up.
     */
    fun decodeItem7(file: ByteArray): RomArt.Image? {
        val bytes = if (file.isNotEmpty() && file[0].toInt() == 0x11) Gen5Lz.decompress(file) ?: return null
        else file
        val s = 32
        val footer = bytes.size - 40
        // 32×32 pixels at 2 bytes each need 2048 bytes ahead of the footer.
        if (footer < 2048 || String(bytes, footer, 4, Charsets.US_ASCII) != "FLIM") return null
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val out = RomArt.Image(s, s)
        for (yy in 0 until s) for (x in 0 until s) {
            // Output row yy reads source row 31 − yy, which flips the image upright.
            out.argb[yy * s + x] = itemPixel(s, b, x, s - 1 - yy)
        }
        return out
    }

    /** One pixel of a Gen 7 item icon: 8×8 tiles indexed (x/8)·(side/8) + y/8, Morton order inside. */
    private fun itemPixel(s: Int, b: ByteBuffer, x: Int, y: Int): Int {
        // Tiles run down columns first. For s = 32, x = 20 and y = 5, the tile is 2·4 + 0 = 8.
        val tile = (x shr 3) * (s shr 3) + (y shr 3)
        val py = y and 7; val px = x and 7
        var bits = 0
        // Here y fills the even bits and x the odd ones, the reverse of [decode]. For px = 3 and
        // py = 6, bits = 20 + 10 = 30.
        for (i in 0 until 3) {
            bits = bits or
                (((py shr i) and 1) shl (i * 2)) or
                (((px shr i) and 1) shl (i * 2 + 1))
        }
        // The byte offset for tile 8 with bits 30 is (512 + 30)·2 = 1084.
        val v = b.getShort((tile * 64 + bits) * 2).toInt() and 0xffff
        // RGBA5551: bit 0 is alpha
        if ((v and 1) == 0) return 0
        return (0xff000000.toInt() or
            (expand5(v shr 11) shl 16) or (expand5(v shr 6) shl 8) or expand5(v shr 1))
    }

    /** One pixel of a Gen 7 Pokédex icon, laid out like [itemPixel]; [decode7] passes the
     *  rows bottom-up and the columns shifted by 12. */
    private fun pixel(s: Int, b: ByteBuffer, x: Int, y: Int): Int {
        val tile = (x shr 3) * (s shr 3) + (y shr 3)
        val py = y and 7; val px = x and 7
        var bits = 0
        for (i in 0 until 3) {
            bits = bits or
                (((py shr i) and 1) shl (i * 2)) or
                (((px shr i) and 1) shl (i * 2 + 1))
        }
        val v = b.getShort((tile * 64 + bits) * 2).toInt() and 0xffff
        // RGBA5551: bit 0 is alpha
        if ((v and 1) == 0) return 0
        return (0xff000000.toInt() or
            (expand5(v shr 11) shl 16) or (expand5(v shr 6) shl 8) or expand5(v shr 1))
    }

    /**
     * Scales a 5-bit channel to 8 bits: 31 → 255, 16 → 131, 0 → 0.
     */
    private fun expand5(v: Int): Int { val c = v and 0x1f; return (c * 255) / 31 }

    /**
     * Decodes one 40×30 palettized Gen 6 icon to ARGB: u16 palette count at 0x02, RGBA5551
     * palette from 0x04, then 8×8 Morton-ordered tiles, eight to a row (4bpp high-nibble-first
     * up to 16 colours, else 8bpp).
     */
    fun decode(file: ByteArray): RomArt.Image? {
        val bytes = if (file.isNotEmpty() && file[0].toInt() == 0x11) Gen5Lz.decompress(file) ?: return null
        else file
        if (bytes.size < 4) return null
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val count = b.getShort(2).toInt() and 0xffff
        if (count == 0 || count > 256) return null
        val palOff = 4
        val dataOff = palOff + count * 2
        if (bytes.size < dataOff) return null
        val is8 = count > 16
        val pal = IntArray(count) { i ->
            val v = b.getShort(palOff + i * 2).toInt() and 0xffff
            if ((v and 1) == 0) 0 else (0xff000000.toInt() or
                (expand5(v shr 11) shl 16) or (expand5(v shr 6) shl 8) or expand5(v shr 1))
        }
        val out = RomArt.Image(W, H)
        // 32 tiles, eight per row, cover 64×32; pixels outside 40×30 are dropped below.
        for (t in 0 until 32) {
            val ox = (t % 8) * 8
            val oy = (t / 8) * 8
            for (i in 0 until 0x40) {
                val idx = if (is8) {
                    val o = dataOff + t * 0x40 + i
                    if (o >= bytes.size) 0 else bytes[o].toInt() and 0xff
                } else {
                    val o = dataOff + t * 0x20 + i / 2
                    val byte = if (o >= bytes.size) 0 else bytes[o].toInt() and 0xff
                    if (i % 2 == 1) byte and 0x0f else byte shr 4
                }
                val x = ox + (i and 1) + ((i shr 1) and 2) + ((i shr 2) and 4)
                val y = oy + ((i shr 1) and 1) + ((i shr 2) and 2) + ((i shr 3) and 4)
                if (x < W && y < H && idx < count) out.argb[y * W + x] = pal[idx]
            }
        }
        return out
    }

    /**
     * Decodes one Gen 7 Pokédex icon: a FLIM of direct RGBA5551 pixels, stored bottom-up and
     * cropped into the 40×30 slot starting at source column 12.
     */
    fun decode7(file: ByteArray): RomArt.Image? {
        val bytes = if (file.isNotEmpty() && file[0].toInt() == 0x11) Gen5Lz.decompress(file) ?: return null
        else file
        val s = 32
        val footer = bytes.size - 40
        // Reads reach columns up to 51 and four tile rows, so 4096 bytes (64×32 at 2 bytes) keep
        // every read in bounds.
        if (footer < 4096 || String(bytes, footer, 4, Charsets.US_ASCII) != "FLIM") return null
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val out = RomArt.Image(W, H)
        for (oy in 0 until H) for (ox in 0 until W) {
            // Output row 0 reads source row 30 and row 29 reads row 1; column ox reads ox + 12.
            out.argb[oy * W + ox] = pixel(s, b, ox + 12, H - oy)
        }
        return out
    }

    /** Draws the icon twice into a 40×80 sheet, each copy 10 rows down in its 40-row half. */
    private fun sheet(icon: RomArt.Image): RomArt.Image {
        val out = RomArt.Image(W, 80)
        for (row in 0 until 2) {
            // The copies land on rows 10–39 and 50–79; rows 0–9 and 40–49 are left unset.
            for (y in 0 until H) System.arraycopy(icon.argb, y * W,
                out.argb, (row * 40 + 10 + y) * W, W)
        }
        return out
    }

    private fun write(dir: File, path: String, bytes: ByteArray) {
        val dest = File(dir, path); dest.parentFile?.mkdirs()
        // Writing to a .tmp sibling and renaming means a partial PNG is never left under the final
        // name.
        val tmp = File("${dest.path}.tmp"); tmp.writeBytes(bytes); tmp.renameTo(dest)
    }

    const val DIR = "n3ds/pokemonx/icons"
}
