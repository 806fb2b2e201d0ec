package com.garromex.app.n3ds

import com.garromex.app.companion.data.Gen5Lz
import com.garromex.app.companion.data.RomArt
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The town-map art and the map position of each zone, decoded from the cartridge RomFs.
 *
 *   image : the backdrop BCLIM in the town-map archive
 *   pin   : the player pin BCLIMs in the same archive
 *   panes : the CLYT layout in that archive, whose panes give the spot positions
 *   spots : the spot records, each naming its pane by a radix-36 id at +4
 */
object Gen6TownMap {

    // ── The per-family settings ──────────────────────────────────────────────────────────────────────
    // Everything the shared pipeline would otherwise have to branch on, in one place.

    class Spec(
        val dir: String,            // asset directory
        val archive: String,        // GARC holding the town-map images and layout
        val image: String,          // backdrop inside it
        val pin: String,            // the pin's image inside it
        val width: Int,             // map size in pixels
        val height: Int,
        val spots: String,          // GARC holding the spot records
        val spotRecord: Int,        // bytes per spot record
    ) {
        val map get() = "$dir/townmap.png"
        val pinAsset get() = "$dir/townmap_pin.png"
        val pinAssetGirl get() = "$dir/townmap_pin_f.png"
    }

    /** X and Y. */
    val XY = Spec(
        dir = "n3ds/pokemonx",
        archive = "a/0/6/9",
        image = "townmap_bg1.bclim",
        pin = "hero_obj.bclim",
        width = 320, height = 210,
        spots = "a/0/6/8", spotRecord = 0x40,
    )

    /** Omega Ruby and Alpha Sapphire. */
    val ORAS = Spec(
        dir = "n3ds/oras",
        archive = "a/0/6/7",
        image = "poke_navi_map.bclim",
        pin = "hero_obj.bclim",
        width = 380, height = 270,
        spots = "a/0/6/6", spotRecord = 0x3C,
    )

    /**
     * Defaults from the X and Y layout, matching the default layout parameters below.
     */
    val MAP = XY.map
    val PIN = XY.pinAsset
    val WIDTH = XY.width
    val HEIGHT = XY.height

    /** One decoded map: the backdrop, the pins when the cartridge carries them, and the spot per zone. */
    private class Data(val map: RomArt.Image, val pin: RomArt.Image?, val spots: Map<Int, Spot>, val girlPin: RomArt.Image? = null)

    // The female player's pin, in the same archive as the others.
    private const val GIRL_PIN = "heroine_obj.bclim"

    /** A pane's position in map pixels (origin top-left) and its size. */
    class Spot(val x: Float, val y: Float, val w: Float, val h: Float)

    // Part of the built marker; bump it to rebuild assets already extracted.
    private const val VERSION = 2

    private val cache = HashMap<String, Data?>()

    private val PLAIN_FORMATS = setOf(5, 7, 8, 9) // direct-colour formats

    // "CLIM", little-endian byte-order mark, header size 0x14.
    private val CLIM_MAGIC = byteArrayOf(0x43, 0x4C, 0x49, 0x4D, -1, -2, 0x14, 0)

    // "CLYT", little-endian byte-order mark.
    private val CLYT_MAGIC = byteArrayOf(0x43, 0x4C, 0x59, 0x54, -1, -2)

    // Layout section kinds that carry a pane name, translation and size.
    private val PANES = setOf("pan1", "pic1", "bnd1", "txt1", "wnd1")

    /** ETC1 intensity modifier tables. */
    private val MODIFIERS = arrayOf(
        intArrayOf(2, 8), intArrayOf(5, 17), intArrayOf(9, 29), intArrayOf(13, 42),
        intArrayOf(18, 60), intArrayOf(24, 80), intArrayOf(33, 106), intArrayOf(47, 183),
    )

    // ── Which layout this cart wears ──────────────────────────────────────────────────────────────────

    fun specFor(layout: N3dsLayout): Spec? = when (layout.family) {
        N3dsLayout.Family.XY -> XY
        N3dsLayout.Family.ORAS -> ORAS
        // This family has no town map, so every entry point returns empty, null or false for it.
        N3dsLayout.Family.SM -> null
    }

    /** Map position per zone index, read from this cart. Empty when none could be read. */
    fun spots(cart: File, layout: N3dsLayout = N3dsLayout.XY): Map<Int, Spot> =
        load(cart, layout)?.spots ?: emptyMap()

    /** The decoded backdrop, or null when it could not be read. */
    internal fun picture(cart: File, layout: N3dsLayout): RomArt.Image? = load(cart, layout)?.map

    /** Decode the map and pins from this cart and write them to [dir] as
     *  PNG. Skipped when already built for this cart size and version. */
    @Throws(IOException::class)
    fun extractTo(cart: File, dir: File, layout: N3dsLayout = N3dsLayout.XY): Boolean {
        val spec = specFor(layout) ?: return false
        val marker = File(dir, spec.map + "-built")
        val signature = "v$VERSION ${cart.length()}"
        // An unreadable marker counts as not built. Returns false both when already built and when
        // nothing could be decoded.
        if (marker.isFile && runCatching { marker.readText() }.getOrNull() == signature) return false
        val data = load(cart, layout) ?: return false
        write(dir, spec.map, data.map.png())
        data.pin?.let { write(dir, spec.pinAsset, it.png()) }
        data.girlPin?.let { write(dir, spec.pinAssetGirl, it.png()) }
        // The marker is written only after every image, so an interrupted run leaves no marker and
        // is rebuilt.
        marker.parentFile?.mkdirs()
        marker.writeText(signature)
        return true
    }

    private fun load(cart: File, layout: N3dsLayout): Data? = synchronized(cache) {
        val spec = specFor(layout) ?: return null
        // The key includes the file length, so a replaced cart of another size is read afresh. A
        // failed read is cached as null and not retried for the same key.
        val key = "${cart.absolutePath}:${cart.length()}:${spec.dir}"
        if (key in cache) return cache[key]
        val data = runCatching { read(cart, spec, layout) }.getOrNull()
        cache[key] = data
        data
    }

    // ── Extraction ───────────────────────────────────────────────────────────────────────────────────

    /** The .bclim files in this cart's town-map archive, in archive order. */
    @Throws(IOException::class)
    internal fun imageNames(cart: File, layout: N3dsLayout): List<String> = RomFs(cart).use { fs ->
        val spec = specFor(layout) ?: return emptyList()
        val f = fs.read(spec.archive) ?: return emptyList()
        val container = Gen6Text.garcFiles(f).firstOrNull() ?: return emptyList()
        val inner = unpack(container)
        archiveNames(inner)?.filter { it.endsWith(".bclim") } ?: emptyList()
    }

    @Throws(IOException::class)
    private fun read(cart: File, spec: Spec, layout: N3dsLayout): Data? = RomFs(cart).use { fs ->
        val mapGarc = spec.archive
        val f = fs.read(mapGarc) ?: return null
        val container = Gen6Text.garcFiles(f).firstOrNull() ?: return null
        val inner = unpack(container)
        // Resolve the images by name, not by position.
        val names = archiveNames(inner) ?: return null
        // Names and images are paired by position: the n-th ".bclim" name goes with the n-th image
        // found by footer scan. zip stops at the shorter list.
        val clims = names.filter { it.endsWith(".bclim") }.zip(clims(inner)).toMap()
        val mapClim = clims[spec.image] ?: return null
        val image = decode(mapClim) ?: return null
        // The pins are optional.
        val pin = clims[spec.pin]?.let { decode(it) }
        val girlPin = clims[GIRL_PIN]?.let { decode(it) }
        // Pane positions from the layout, keyed by pane name.
        val clytBytes = clyt(inner)
        // Without a layout there are no panes, so no spot resolves.
        val faces = if (clytBytes != null) panes(clytBytes) else emptyMap()

        // With no spot archive the bytes are empty, and every zone ends up without a spot.
        val spotBytes = fs.read(spec.spots)?.let { Gen6Text.garcFiles(it).firstOrNull() }?.let { unpack(it) } ?: ByteArray(0)

        val zoneFiles = fs.read(layout.zonesPath)?.let { Gen6Text.garcFiles(it) } ?: emptyList()
        // A negative index counts from the end of the archive.
        val zoneFile = if (layout.zoneRecordsFile < 0) {
            // With -1 this is the last file. An index out of range gives no zone records and so no
            // spots.
            zoneFiles.getOrNull(zoneFiles.size + layout.zoneRecordsFile)
        } else {
            zoneFiles.getOrNull(layout.zoneRecordsFile)
        }
        val zoneBytes = zoneFile?.let { unpack(it) } ?: ByteArray(0)

        val anchorBuffer = littleEndian(spotBytes)
        val anchors = HashMap<Int, Spot>()
        for (i in 0 until spotBytes.size / spec.spotRecord) {
            val netDex = anchorBuffer.getInt(i * spec.spotRecord + 0) and 0xFFFF
            // The u16 at +4 names the pane in radix 36, for example 35 gives "z" and 36 gives
            // "10". Only the low 16 bits of the u32 at +0 key the spot.
            val bone = anchorBuffer.getShort(i * spec.spotRecord + 4).toInt() and 0xFFFF
            // Pane translations are relative to the map's centre with y up; convert to top-left pixels.
            faces[base36(bone)]?.let { anchors.putIfAbsent(netDex, Spot(spec.width / 2f + it[0], spec.height / 2f - it[1], it[2], it[3])) }
        }

        // Each zone takes the spot named at +26 in its record, else the spot with its own index.
        val zoneBuffer = littleEndian(zoneBytes)
        val zoneSpots = HashMap<Int, Spot>()
        // Only whole records count, so a trailing partial record is ignored.
        for (i in 0 until zoneBytes.size / layout.zoneRecord) {
            // The spot id is read unsigned. When no spot carries that id, the zone falls back to
            // the spot keyed by its own index, and with neither it gets no entry.
            val spot = anchors[zoneBuffer.getShort(i * layout.zoneRecord + 26).toInt() and 0xFFFF] ?: anchors[i]
            if (spot != null) zoneSpots[i] = spot
        }

        Data(image, pin, spots = zoneSpots, girlPin)
    }

    /** The archive's name table: a u32 count, then 64-byte entries holding NUL-padded ASCII names. */
    private fun archiveNames(d: ByteArray): List<String>? {
        val buffer = littleEndian(d)
        if (d.size < 8) return null
        val count = buffer.getInt(0)
        // The count must be 1..1999 and its entries must fit: 3 names need 4 + 3 * 0x40 = 196
        // bytes.
        if (count !in 1..1999 || 4 + count * 0x40 > d.size) return null
        return (0 until count).map { i ->
            val at = 4 + i * 0x40
            var end = at
            // A name with no NUL takes all 64 bytes.
            while (end < at + 0x40 && d[end] != 0.toByte()) end++
            String(d, at, end - at, Charsets.US_ASCII)
        }
    }

    // LZ11-compressed members (leading 0x11) are decompressed; anything else is returned as is.
    private fun unpack(f: ByteArray): ByteArray =
        if (f.isNotEmpty() && f[0] == 0x11.toByte()) Gen5Lz.decompress(f) ?: f else f

    // ── Little-endian cursor ─────────────────────────────────────────────────────────────────────────

    private fun littleEndian(b: ByteArray): ByteBuffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)

    /** Pane names are the record's id written in radix 36. */
    private fun base36(n: Int): String = n.toString(36)

    // ── BCLIM images ─────────────────────────────────────────────────────────────────────────────────

    private class Clim(val w: Int, val h: Int, val format: Int, val data: ByteArray)

    /** Every BCLIM in [d], found by its footer, with the pixel data that precedes the footer. */
    private fun clims(d: ByteArray): List<Clim> {
        val buffer = littleEndian(d)
        val found = ArrayList<Clim>()
        var at = 0
        while (true) {
            val m = indexOf(d, CLIM_MAGIC, at)
            if (m < 0) break
            // Only a footer followed by an "imag" block describes an image.
            if (m + 0x28 <= d.size && String(d, m + 0x14, 4, Charsets.US_ASCII) == "imag") {
                val w = buffer.getShort(m + 0x1C).toInt() and 0xFFFF
                val h = buffer.getShort(m + 0x1E).toInt() and 0xFFFF
                val format = buffer.getInt(m + 0x20)
                val imagSize = buffer.getInt(m + 0x24)
                // The pixel data ends where the footer starts. Requiring 1..m keeps its start at
                // or after offset 0.
                if (imagSize in 1..m) found.add(Clim(w, h, format, d.copyOfRange(m - imagSize, m)))
            }
            // Scanning resumes after this magic, so a match that fails the "imag" test is skipped
            // rather than retried.
            at = m + CLIM_MAGIC.size
        }
        return found
    }

    /** The first CLYT layout in [d], cut to its declared size. */
    private fun clyt(d: ByteArray): ByteArray? {
        val at = indexOf(d, CLYT_MAGIC, 0)
        if (at < 0) return null
        // The u32 at +12 is the layout's total size. A size past the end of the data yields no
        // layout.
        val size = littleEndian(d).getInt(at + 12)
        return if (size > 0 && at + size <= d.size) d.copyOfRange(at, at + size) else null
    }

    /** The layout's panes by name: translation x and y, then width and height. */
    private fun panes(l: ByteArray): Map<String, FloatArray> {
        val buffer = littleEndian(l)
        // The u16 at +6 is the header size, where the first section starts. The u32 at +16 is the
        // section count.
        var at = buffer.getShort(6).toInt() and 0xFFFF
        val count = buffer.getInt(16)
        val out = HashMap<String, FloatArray>()
        repeat(count) {
            // Stops at the first section header that does not fit, keeping the panes read so far.
            if (at + 8 > l.size) return out
            val kind = String(l, at, 4, Charsets.US_ASCII)
            val size = littleEndian(l).getInt(at + 4)
            if (kind in PANES && at + 0x4C <= l.size) {
                // The pane name is at most 16 bytes from +12, ending at the first NUL.
                var n = at + 12
                while (n < at + 28 && l[n] != 0.toByte()) n++
                out[String(l, at + 12, n - (at + 12), Charsets.US_ASCII)] =
                    floatArrayOf(buffer.getFloat(at + 0x24), buffer.getFloat(at + 0x28), buffer.getFloat(at + 0x44), buffer.getFloat(at + 0x48))
            }
            // A zero or negative section size would never advance, so reading stops there.
            if (size <= 0) return out
            at += size
        }
        return out
    }

    internal fun decodeEtc(data: ByteArray, w: Int, h: Int, format: Int): RomArt.Image? =
        decode(Clim(w, h, format, data))

    private fun decode(c: Clim): RomArt.Image? {
        if (c.format in PLAIN_FORMATS) return decodePlain(c)
        val wrap = c.format
        // Only ETC1 (10) and ETC1A4 (11) are decoded here besides the plain formats. Anything else
        // gives null.
        if (wrap != 10 && wrap != 11) return null
        // Pixel data covers the size rounded up to a power of two, e.g. 320x210 is stored as
        // 512x256. Pixels outside the real size are decoded and dropped.
        val w = pow2(c.w)
        val h = pow2(c.h)
        val out = RomArt.Image(c.w, c.h)
        val alpha = wrap == 11
        val buffer = littleEndian(c.data)
        var at = 0
        var ty = 0
        while (ty < h) {
            var tx = 0
            while (tx < w) {
                // Each 8x8 tile holds four 4x4 ETC1 blocks in Z order: top-left, top-right,
                // bottom-left, bottom-right.
                for (block in 0..3) {
                    val bx = tx + (block and 1) * 4
                    val by = ty + (block shr 1) * 4
                    // Format 11 puts an 8-byte block of 4-bit alpha before each colour block.
                    // Format 10 has none and is drawn opaque.
                    val a = if (alpha) {
                        // Data that runs short returns the image decoded so far rather than null.
                        if (at + 8 > c.data.size) return out
                        buffer.getLong(at).also { at += 8 }
                    } else -1L
                    if (at + 8 > c.data.size) return out
                    val word = buffer.getLong(at).also { at += 8 }
                    val high = (word ushr 32).toInt()
                    val low = word.toInt()
                    val flip = high and 1
                    val diff = (high ushr 1) and 1 == 1
                    // Bits 2-4 hold the table for the second subblock and bits 5-7 the one for the
                    // first. The names follow that.
                    val mod1 = (high ushr 2) and 7
                    val mod2 = (high ushr 5) and 7
                    val base1 = IntArray(3)
                    val add1 = IntArray(3)
                    if (diff) {
                        // Differential mode: an RGB555 base plus a signed three-bit delta.
                        for ((ch, shift) in intArrayOf(27, 19, 11).withIndex()) {
                            val b5 = (high ushr shift) and 0x1F
                            var d3 = (high ushr (shift - 3)) and 7
                            if (d3 > 3) d3 -= 8
                            val s = b5 + d3
                            base1[ch] = (b5 shl 3) or (b5 shr 2)
                            add1[ch] = (s and 0x1F shl 3) or (s and 0x1F shr 2)
                        }
                    } else {
                        // Individual mode: RGB444 per subblock.
                        for ((ch, shift) in intArrayOf(28, 20, 12).withIndex()) {
                            val c1 = (high ushr shift) and 0xF
                            base1[ch] = c1 * 0x11
                            add1[ch] = ((high ushr (shift - 4)) and 0xF) * 0x11
                        }
                    }
                    for (px in 0 until 16) {
                        val bit = px
                        val msb = (low ushr (bit + 16)) and 1
                        val lsb = (low ushr bit) and 1
                        val modei = (msb shl 1) or lsb
                        // Flip splits the block into top and bottom halves (y >= 2); otherwise it
                        // splits into left and right (x >= 2).
                        val `in` = if (flip == 1) px % 4 >= 2 else px / 4 >= 2
                        val p = if (`in`) 1 else 0
                        val base = if (p == 1) add1 else base1
                        val md = MODIFIERS[if (p == 1) mod1 else mod2]
                        // Index bits (msb, lsb) pick +small, +large, -small, -large. With table 0,
                        // index 2 gives -2.
                        val delta = when (modei) {
                            0 -> md[0]
                            1 -> md[1]
                            2 -> -md[0]
                            else -> -md[1]
                        }
                        val r = base[0] + delta
                        val gx = base[1] + delta
                        val bl = base[2] + delta
                        val rgb = (r.coerceIn(0, 255) shl 16) or (gx.coerceIn(0, 255) shl 8) or bl.coerceIn(0, 255)
                        // Pixels run column by column: the high two bits of px are x, the low two are y.
                        val xx = bx + px / 4
                        val yy = by + px % 4
                        if (xx < c.w && yy < c.h) {
                            // Each 4-bit alpha is scaled by 0x11, so 0xF becomes 0xFF.
                            out.argb[yy * c.w + xx] = rgb or (((if (alpha) ((a ushr (px * 4)) and 0xFL).toInt() * 0x11 else 0xFF) shl 24))
                        }
                    }
                }
                tx += 8
            }
            ty += 8
        }
        return out
    }

    private fun decodePlain(c: Clim): RomArt.Image? {
        val w = pow2(c.w)
        val h = pow2(c.h)
        // RGBA8 takes four bytes per pixel. Formats 5, 7 and 8 take two.
        val bpp = if (c.format == 9) 4 else 2
        val out = RomArt.Image(c.w, c.h)
        var at = 0
        val buffer = littleEndian(c.data)
        var ty = 0
        while (ty < h) {
            var tx = 0
            while (tx < w) {
                // 8x8 tiles, pixels in Morton (Z) order.
                for (i in 0 until 64) {
                    if (at + bpp > c.data.size) return out
                    // Bits of i interleave into x (bits 0, 2, 4) and y (bits 1, 3, 5). For example
                    // i = 3 gives x = 1, y = 1.
                    val px = tx + ((i and 1) or ((i shr 1) and 2) or ((i shr 2) and 4))
                    val py = ty + (((i shr 1) and 1) or ((i shr 2) and 2) or ((i shr 3) and 4))
                    val raw = if (c.format != 9) buffer.getShort(at).toInt() and 0xFFFF else 0
                    val raw2 = if (c.format == 9) buffer.getInt(at) else 0
                    val argb = when (c.format) {
                        // RGBA8 read little-endian puts alpha in the low byte and red in the high
                        // byte.
                        9 -> ((raw2 and 0xFF) shl 24) or (((raw2 ushr 24) and 0xFF) shl 16) or (((raw2 ushr 16) and 0xFF) shl 8) or ((raw2 ushr 8) and 0xFF)
                        // RGBA4 holds R, G, B, A from high nibble to low. Each nibble is scaled by
                        // 0x11, so 0x8 becomes 0x88.
                        8 -> ((raw and 0xF) * 0x11 shl 24) or (((raw shr 12) and 0xF) * 0x11 shl 16) or (((raw shr 8) and 0xF) * 0x11 shl 8) or (((raw shr 4) and 0xF) * 0x11)
                        // RGBA5551: the low bit is alpha, and a clear bit gives a fully
                        // transparent pixel.
                        7 -> if (raw and 1 != 0) ((0xFF shl 24) or (scale5(raw shr 11) shl 16) or (scale5(raw shr 6) shl 8) or scale5(raw shr 1)) else 0
                        // G is six bits: scale the whole field.
                        else -> (0xFF shl 24) or (scale5(raw shr 11) shl 16) or ((((raw shr 5) and 0x3F) * 255 / 63) shl 8) or scale5(raw)
                    }
                    if (px < c.w && py < c.h) out.argb[py * c.w + px] = argb
                    at += bpp
                }
                tx += 8
            }
            ty += 8
        }
        return out
    }

    /**
     * Maps 0..31 onto 0..255, so 31 gives 255 and 16 gives 131.
     */
    private fun scale5(i: Int): Int = ((i and 0x1F) * 255) / 31

    /** Decodes one ETC1 block, handing each pixel's x, y and RGB to [out]. */
    private fun etc1(word: Long, out: (Int, Int, Int) -> Unit) {
        val high = (word ushr 32).toInt()
        val low = word.toInt()
        val flip = high and 1
        val mod2 = (high ushr 5) and 7
        val mod1 = (high ushr 2) and 7
        val base1 = IntArray(3)
        val add1 = IntArray(3)
        if ((high ushr 1) and 1 == 1) {
            for ((ch, shift) in intArrayOf(27, 19, 11).withIndex()) {
                val b5 = (high ushr shift) and 0x1F
                var d3 = (high ushr (shift - 3)) and 7
                if (d3 > 3) d3 -= 8
                val s = (d3 + b5) and 0x1F
                base1[ch] = (b5 shl 3) or (b5 shr 2)
                add1[ch] = (s shr 2) or (s shl 3)
            }
        } else {
            for ((ch, shift) in intArrayOf(28, 20, 12).withIndex()) {
                base1[ch] = ((high ushr shift) and 0xF) * 0x11
                add1[ch] = ((high ushr (shift - 4)) and 0xF) * 0x11
            }
        }
        for (x in 0 until 4) {
            for (y in 0 until 4) {
                val bit = x * 4 + y
                val modei = ((low ushr bit) and 1) or (((low ushr (bit + 16)) and 1) shl 1)
                val second = if (flip == 1) y >= 2 else x >= 2
                val base = if (second) add1 else base1
                val md = MODIFIERS[if (second) mod1 else mod2]
                val delta = when (modei) {
                    0 -> md[0]
                    1 -> md[1]
                    2 -> -md[0]
                    else -> -md[1]
                }
                val r = (base[0] + delta).coerceIn(0, 255)
                val g = (base[1] + delta).coerceIn(0, 255)
                val b = (base[2] + delta).coerceIn(0, 255)
                out(x, y, (g shl 8) or (r shl 16) or b)
            }
        }
    }

    private fun indexOf(d: ByteArray, pat: ByteArray, from: Int): Int {
        var at = from
        // Gives -1 when the pattern is longer than the data.
        outer@ while (at <= d.size - pat.size) {
            for (i in pat.indices) {
                if (d[at + i] != pat[i]) {
                    at++
                    continue@outer
                }
            }
            return at
        }
        return -1
    }

    // Written to a temporary file first, then renamed into place.
    private fun write(dir: File, path: String, bytes: ByteArray) {
        val file = File(dir, path)
        file.parentFile?.mkdirs()
        // The final name only receives a fully written file, by rename from the temporary one.
        val tmp = File(file.path + ".tmp")
        tmp.writeBytes(bytes)
        tmp.renameTo(file)
    }

    /** The smallest power of two, at least 8, that is not below [v]. */
    private fun pow2(v: Int): Int {
        // 5 gives 8, 210 gives 256 and 320 gives 512.
        var i = 8
        while (i < v) i *= 2
        return i
    }

}
