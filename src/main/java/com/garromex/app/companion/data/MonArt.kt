package com.garromex.app.companion.data

import okio.Path

/**
 * Per-species sprite cache read out of a ROM. One blob per species holds the walk frames, their
 * palette, the front and back battle pics and the battle palette.
 *
 * Four ROM layouts are read (Heart & Soul, Seaglass, Recharged Yellow, Rowe). A cheap byte signature
 * gates each reader, and a ROM that no reader accepts caches nothing.
 */
object MonArt {

    /** The last national number we cache. */
    const val LAST: Int = 386
    const val SIZE: Int = 7232 // walk 3072 + ow pal 32 + front pic 2048 + back pic 2048 + pal 32
    private const val FRAMES = 3072 // 6 frames x 512 (32x32 4bpp)
    private const val PIC = 2048 // 64x64 4bpp battle pic

    /** The files dir the last [available] result was computed for, and that result. */
    @Volatile
    private var availableCache: Pair<String?, Set<Int>>? = null

    /** Bumped each time keep() clears [availableCache]; guarded by this object. */
    private var availableGen: Int = 0

    /**
     * The image key ("MON:" + national number) -> a species number, or null for a non-dex pick.
     */
    fun monOf(pick: String?): Int? {
        // Any other prefix, or a non-integer after it, yields null.
        if (pick == null || !pick.startsWith("MON:")) return null
        return pick.removePrefix("MON:").toIntOrNull()
    }

    fun dir(filesDir: Path): Path = LookArt.dir(filesDir).resolve("mon")

    /** One blob per species under its source's own subdir, so caches read from different ROM layouts
     *  don't overwrite each other.
     */
    private fun dir(filesDir: Path, source: Source): Path = dir(filesDir).resolve(source.tag)
    private fun file(filesDir: Path, source: Source, national: Int): Path = dir(filesDir, source).resolve("$national.bin")

    /** Blobs lying flat in mon/{national}.bin are moved into the Heart & Soul subdir; one that cannot be
     *  moved is deleted.
     */
    private fun migrate(filesDir: Path) {
        // Only plain .bin files directly under mon/ count; source subdirs are left alone.
        val flat = dir(filesDir).listFiles().filter { it.isFile && it.name.endsWith(".bin") }
        if (flat.isEmpty()) return
        val heartAndSoul = dir(filesDir, Source.HEART_AND_SOUL).also { it.mkdirs() }
        flat.forEach { f ->
            runCatching { f.moveTo(heartAndSoul.resolve(f.name)) }
                .onFailure { f.delete() } // cannot move: drop it, keep() rebuilds it from the ROM
        }
    }

    /** One cached species, split out of its blob. */
    class Mon(
        val national: Int,
        val frames: ByteArray,
        val owPal: ByteArray,
        val front: ByteArray,
        val back: ByteArray,
        val pal: ByteArray,
        val source: Source = Source.HEART_AND_SOUL, // which ROM layout the blob came from
    )

    private class Raw(
        val frames: ByteArray,
        val width: Int,
        val owPal: ByteArray,
        val front: ByteArray,
        val back: ByteArray,
        val pal: ByteArray,
    )

    private class Reader(val source: Source, val mon: (Int) -> Raw?)

    /** The ROM layout a blob was read from; its tag names the blob subdir. */
    enum class Source(val tag: String) { HEART_AND_SOUL("HNS"), ROWE("ROWE"), RECHARGED_YELLOW("RY"), SEAGLASS("SGL") }

    /**
     * A ByteArray view with little-endian accessors; every offset is bounds-checked, and out-of-range
     * reads yield -1, 0 or null instead of throwing.
     */
    private class Rom(val b: ByteArray) {
        val buf = LittleEndianBytes(b)
        fun ok(o: Int, n: Int = 4): Boolean = o >= 0 && o + n <= b.size
        /**
         * -1 never equals any 16-bit value compared against, so a short ROM simply fails every
         * check.
         */
        fun u16(o: Int): Int = if (ok(o, 2)) buf.getShort(o).toInt() and 0xFFFF else -1
        fun s16(o: Int): Int = if (ok(o, 2)) buf.getShort(o).toInt() else -1
        fun u32(o: Int): Int = if (ok(o)) buf.getInt(o) else 0
        /**
         * ROM is mapped at 0x08000000. An out-of-range u32 yields 0, and the resulting negative
         * offset also gives null.
         */
        fun ptr(o: Int): Int? = (u32(o) - 0x08000000).takeIf { it >= 0 && it < b.size }
        fun lz(at: Int?, size: Int): ByteArray? {
            at ?: return null
            return runCatching { RomArt.lz77(b, at, size) }.getOrNull()
        }
        fun smol(at: Int?, size: Int): ByteArray? {
            at ?: return null
            val out =
                runCatching {
                    // The decompressor sees at most 64 KiB starting at the stream.
                    Smol.decompressAny(b.copyOfRange(at, minOf(b.size, at + 0x10000)))
                }.getOrNull() ?: return null
            // Short output is rejected and longer output is cut to exactly size bytes.
            return if (out.size < size) null else out.copyOf(size)
        }
        fun pal(at: Int?): ByteArray? {
            at ?: return null
            if (!ok(at, 32)) return null
            // An LZ header for 32 bytes ([0x10][32 as u24]) means compressed; anything else is raw.
            val b = b
            return if (b[at] == 0x10.toByte() && b[at + 1].toInt() == 0x20 && b[at + 2].toInt() == 0 && b[at + 3].toInt() == 0) {
                lz(at, 32)
            } else {
                b.copyOfRange(at, at + 32)
            }
        }
        fun pic(at: Int?): ByteArray? {
            // A pic shorter than 2048 bytes is rejected, and a longer one is cut to 2048.
            val out = lz(at, -1) ?: return null
            return if (out.size < PIC) null else out.copyOf(PIC)
        }
    }

    /**
     * Pokemon Heart & Soul. gSpeciesInfo comes from the ROM's symbol table when it has one, else from a
     * fixed address; entry 0's graphics header is the signature. Walk frames and battle pics are
     * Smol-compressed.
     */
    private fun heartAndSoul(r: Rom): Reader? {
        val at = HasepSymbols.parse { address, length ->
            val off = (address - 0x08000000L).toInt()
            if (off < 0 || off + length > r.b.size) throw IndexOutOfBoundsException()
            r.b.copyOfRange(off, off + length)
        }?.get("gSpeciesInfo")?.let { (it - 0x08000000L).toInt() } ?: 0x7E6544
        // 6876 = 176 + 25 * 268, so this is species 25's graphics header: tag 0xFFFF, size 0x200
        // (one 32x32 4bpp frame), width 32, height 32.
        if (r.u16(at + 6876) != 0xFFFF || r.u16(at + 6882) != 0x0200 ||
            r.u16(at + 6884) != 0x0020 || r.u16(at + 6886) != 0x0020
        ) {
            return null
        }
        val stride = 268
        val offset = 176
        return Reader(Source.HEART_AND_SOUL) { n ->
            val base = at + n * stride
            val entry = offset + base
            val bg = r.u16(entry + 8)
            if (bg != r.u16(entry + 10) || (bg != 32 && bg != 64)) return@Reader null
            val p0 = r.ptr(entry + 28) ?: return@Reader null
            // 6 frames of bg x bg 4bpp: 3072 bytes for 32, 12288 for 64.
            val frames = r.smol(r.ptr(p0), bg * 6 * bg / 2) ?: return@Reader null
            val po = r.ptr(base + 248) ?: return@Reader null
            if (!r.ok(po, 32)) return@Reader null
            // The walk palette is stored uncompressed.
            val walkPal = r.b.copyOfRange(po, po + 32)
            val front = r.smol(r.ptr(base + 88), PIC) ?: return@Reader null
            val back = r.smol(r.ptr(base + 92), PIC) ?: return@Reader null
            val pal = r.pal(r.ptr(base + 96)) ?: return@Reader null
            Raw(frames, bg, walkPal, front, back, pal)
        }
    }

    /**
     * Seaglass. The species table sits at a fixed address; one entry's graphics header and its walk
     * being a 3072-byte LZ stream are the signature.
     */
    private fun seaglass(r: Rom): Reader? {
        // 0x8F1C74 - 0x8F0780 = 5364 = 164 + 25 * 208, so this is species 25's graphics header in
        // the table below.
        if (r.u16(0x8F1C74) != 0xFFFF || r.u16(0x8F1C7A) != 0x0200 ||
            r.u16(0x8F1C7C) != 0x0020 || r.u16(0x8F1C7E) != 0x0020
        ) {
            return null
        }
        // 0x8F1C90 is that header + 28, its image-table pointer; the first image pointer there
        // must lead to an LZ stream.
        val able = r.ptr(0x8F1C90) ?: return null
        val pic = r.ptr(able) ?: return null
        // An LZ77 header holds 0x10 in its low byte and the decompressed length in its upper 24
        // bits.
        if (r.b[pic] != 0x10.toByte() || r.u32(pic) ushr 8 != FRAMES) return null
        val table = 0x8F0780
        val stride = 208
        val offset = 164
        return Reader(Source.SEAGLASS) { n ->
            val base = table + n * stride
            val entry = offset + base
            val bg = r.u16(entry + 8)
            if (r.u16(entry) != 0xFFFF || bg != r.u16(entry + 10) || (bg != 32 && bg != 64)) {
                return@Reader null
            }
            val walkPtr = r.ptr(entry + 28) ?: return@Reader null
            val walk = r.lz(r.ptr(walkPtr), bg * 6 * bg / 2) ?: return@Reader null
            val owPal = r.pal(r.ptr(base + 200)) ?: return@Reader null
            val front = r.pic(r.ptr(base + 88)) ?: return@Reader null
            val back = r.pic(r.ptr(base + 96)) ?: return@Reader null
            val pal = r.pal(r.ptr(base + 104)) ?: return@Reader null
            Raw(walk, bg, owPal, front, back, pal)
        }
    }

    /**
     * Rowe. The front/back pic and palette tables come from the ROM's embedded symbol table; the
     * species graphics table and the overworld palette list are found by scanning. Walk frames are
     * stored uncompressed, one pointer per frame.
     */
    private fun rowe(r: Rom): Reader? {
        fun recOk(base: Int, n: Int): Boolean {
            val p = r.ptr(base + n * 4) ?: return false
            // The record must start with tag 0xFFFF and carry 0x1800 + n as its second field.
            return r.ok(p, 36) && r.u16(p) == 0xFFFF && r.u16(p + 2) == 0x1800 + n
        }
        val tabs = HashMap<String, Int>()
        // Symbol records are 8 bytes, [name ptr][address]. Reading stops at the first bad pointer
        // or at a name with no NUL within 64 bytes.
        for (i in 0 until 600) {
            val ent = i * 8
            val a = r.ptr(0xFB0670 + ent) ?: break
            val end = minOf(r.b.size, a + 64)
            val nul = (a until end).firstOrNull { r.b[it] == 0.toByte() } ?: break
            tabs[r.b.asciiString(a, nul - a)] = r.u32(ent + 0xFB0674) - 0x08000000
        }
        val frontTab = tabs["gMonFrontPicTable"] ?: return null
        val backTab = tabs["gMonBackPicTable"] ?: return null
        val paletteTab = tabs["gMonPaletteTable"] ?: return null
        var spTab = -1
        var s = 0
        while (s + 4104 <= r.b.size) {
            // A top-7-bit value of 4 means the word lies in 0x08000000..0x09FFFFFF, the ROM's
            // mapped range. Six known species records then confirm the table.
            if (r.u32(s + 4) ushr 25 == 4 &&
                listOf(1, 2, 25, 151, 252, 386).all { i -> recOk(s, i) }
            ) {
                spTab = s
                break
            }
            s += 4
        }
        if (spTab < 0) return null
        // The overworld palette list: [palette ptr][u16 tag][pad] records, tags from 0x1103 on,
        // ended by tag 0x11FF.
        var tags = -1
        var t = 0
        while (t + 16 <= r.b.size) {
            // The start of the list is the first 4-aligned spot with two consecutive records
            // tagged 0x1103 and 0x1104, both with valid pointers.
            if (r.u16(t + 4) == 0x1103 && r.u16(t + 12) == 0x1104 && r.ptr(t) != null && r.ptr(t + 8) != null) {
                tags = t
                break
            }
            t += 4
        }
        if (tags < 0) return null
        val owPalettes = HashMap<Int, Int>()
        while (r.ok(tags, 8)) {
            if (r.u16(tags + 4) == 0x11FF) break
            // A record with an out-of-range palette pointer also ends the list.
            owPalettes[r.u16(tags + 4)] = r.ptr(tags) ?: break
            tags += 8
        }
        return Reader(Source.ROWE) { n ->
            val entry = r.ptr(spTab + 4 * n)?.takeIf { recOk(spTab, n) } ?: return@Reader null
            val bg = r.u16(entry + 8)
            if (bg != r.u16(entry + 10) || (bg != 32 && bg != 64)) return@Reader null
            val size = bg * bg / 2
            val images = r.ptr(entry + 28) ?: return@Reader null
            val frames = ByteArray(size * 6)
            for (f in 0 until 6) {
                // The image table holds 8-byte [ptr][u16 size] records; frames 3..8 are taken, and
                // each size must match one frame.
                val slot = (f + 3) * 8 + images
                val src = r.ptr(slot)?.takeIf { r.u16(slot + 4) == size && r.ok(it, size) } ?: return@Reader null
                r.b.copyInto(frames, f * size, src, src + size)
            }
            val owPal = owPalettes[r.u16(entry + 2)]
                ?.takeIf { r.ok(it, 32) }
                ?.let { r.b.copyOfRange(it, it + 32) } ?: return@Reader null
            val row = n * 8
            val front = r.pic(r.ptr(frontTab + row)) ?: return@Reader null
            val back = r.pic(r.ptr(backTab + row)) ?: return@Reader null
            val pal = r.pal(r.ptr(paletteTab + row)) ?: return@Reader null
            Raw(frames, bg, owPal, front, back, pal)
        }
    }

    /**
     * Recharged Yellow. The species graphics table is the literal loaded by the code right after a
     * unique byte signature; internal species indices map to national numbers through an order table
     * found by scanning. Pic and palette tables are read from pointers in the ROM header area.
     */
    private fun rechargedYellow(r: Rom): Reader? {
        val sig = byteArrayOf(3, 4, 9, 6, 48, -75, 27, 12, 8, 14, -55, 43)
        // The signature must occur exactly once in the ROM.
        val at = indexOf(r.b, sig, 0).takeIf { it >= 0 && indexOf(r.b, sig, it + 2) < 0 } ?: return null
        // First PC-relative load (Thumb LDR Rd, [PC, #imm]) after the signature.
        val ldr = (at until at + 48 step 2).firstOrNull { r.u16(it) shr 11 == 9 } ?: return null
        // The literal sits at the word-aligned PC (instruction address + 4) plus imm8 * 4. For
        // example, an LDR at 0x102 with imm 5 reads (0x106 & ~3) + 20 = 0x118.
        val table = r.ptr(((ldr + 4) and 3.inv()) + (r.u16(ldr) and 0xff) * 4) ?: return null
        val stride = 36
        fun recOk(n: Int): Boolean {
            if ((n + 1) * stride + table > r.b.size) return false
            val e = table + n * stride
            return r.u16(e) == 0xFFFF && r.u16(e + 6) == 512 && r.u16(e + 8) == 32 && r.u16(e + 10) == 32
        }
        if (!listOf(0, 1, 25, 151, 251, 277, 411).all { recOk(it) }) return null
        // 9072 = 252 * 36 and 9972 = 277 * 36, so the records for internal indices 252..276 must
        // be all zero.
        if ((9072 until 9972).any { r.b[it + table] != 0.toByte() }) return null
        // The order table starts with the national numbers 1..251 as u16s.
        val dex = ByteArray(502)
        for (k in 0 until 251) {
            dex[k * 2] = (k + 1).toByte()
            dex[k * 2 + 1] = ((k + 1) shr 8).toByte()
        }
        var order = indexOf(r.b, dex, 0)
        while (order >= 0) {
            // Entries 251..275 must read 387..411, and entries 276..410 must be a permutation of
            // national numbers 252..386.
            if ((251 until 276).all { r.u16(it * 2 + order) == it + 136 } &&
                (276 until 411).map { r.u16(it * 2 + order) }.sorted() == (252..386).toList()
            ) {
                break
            }
            order = indexOf(r.b, dex, order + 2)
        }
        if (order < 0) return null
        val internalOf = HashMap<Int, Int>()
        // Entry i - 1 holds the national number of internal index i. On a repeated national number
        // the lowest internal index is kept.
        for (i in 1 until 412) {
            val national = r.u16((i - 1) * 2 + order)
            if (internalOf[national] == null) internalOf[national] = i
        }
        val frontTab = r.ptr(296) ?: return null
        val backTab = r.ptr(300) ?: return null
        val paletteTab = r.ptr(304) ?: return null
        return Reader(Source.RECHARGED_YELLOW) { n ->
            val idx = internalOf[n] ?: return@Reader null
            if (!recOk(idx)) return@Reader null
            val walkPtr = r.ptr(table + stride * idx + 28) ?: return@Reader null
            val frames = r.lz(r.ptr(walkPtr), FRAMES) ?: return@Reader null
            val row = idx * 8
            val pal = r.pal(r.ptr(paletteTab + row)) ?: return@Reader null
            val front = r.pic(r.ptr(frontTab + row)) ?: return@Reader null
            val back = r.pic(r.ptr(backTab + row)) ?: return@Reader null
            // This layout's walk frames are always 32 wide, and the battle palette doubles as the
            // walk palette.
            Raw(frames, 32, pal, front, back, pal)
        }
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        // A needle longer than the haystack gives an empty range and -1.
        for (i in from..hay.size - needle.size) {
            if (hay[i] == needle[0] && (1 until needle.size).all { hay[i + it] == needle[it] }) return i
        }
        return -1
    }

    private fun readerOf(rom: ByteArray): Reader? {
        val r = Rom(rom)
        // The first reader whose signature matches wins, so a ROM is never read with two layouts.
        return heartAndSoul(r) ?: seaglass(r) ?: rechargedYellow(r) ?: rowe(r)
    }

    /** Keeps the middle 32x32 of each 64x64 frame; null if anything outside it is drawn. */
    private fun crop64(frames: ByteArray): ByteArray? {
        val out = ByteArray(FRAMES)
        for (f in 0 until 6) {
            for (ty in 0 until 8) {
                for (tx in 0 until 8) {
                    // A 64x64 frame is 8x8 tiles of 32 bytes. Tiles tx 2..5, ty 4..7 are the
                    // horizontally centred bottom half, copied as a 4x4-tile frame.
                    val src = f * PIC + (ty * 8 + tx) * 32
                    if (tx in 2 until 6 && ty in 4 until 8) {
                        frames.copyInto(out, f * 512 + ((ty - 4) * 4 + tx - 2) * 32, src, src + 32)
                    } else if ((0 until 32).any { frames[it + src] != 0.toByte() }) {
                        return null
                    }
                }
            }
        }
        return out
    }

    fun find(rom: ByteArray): Boolean = readerOf(rom) != null

    /** Caches every species the ROM yields that isn't cached yet; returns how many were written. */
    fun keep(filesDir: Path, rom: ByteArray): Int {
        migrate(filesDir)
        val reader = readerOf(rom) ?: return 0
        val out = dir(filesDir, reader.source).also { it.mkdirs() }
        var kept = 0
        for (n in 1..LAST) {
            val f = out.resolve("$n.bin")
            // An existing blob is never overwritten, so a second ROM of the same layout only fills
            // gaps.
            if (f.isFile) continue
            val raw = runCatching { reader.mon(n) }.getOrNull() ?: continue
            // A 64-wide sprite that draws outside the kept box is not cached.
            val frames = if (raw.width == 32) raw.frames.copyOf(FRAMES) else crop64(raw.frames) ?: continue
            // This byte order must match the take() order in load().
            f.writeAtomically(frames + raw.owPal + raw.front + raw.back + raw.pal)
            kept++
        }
        // The available() cache is cleared only when something new was written.
        if (kept > 0) synchronized(this) { availableGen++; availableCache = null }
        return kept
    }

    fun load(filesDir: Path, national: Int): Mon? {
        migrate(filesDir)
        // Source order decides which blob wins when several layouts cached the same species.
        for (source in Source.entries) {
            val f = file(filesDir, source, national).takeIf { it.isFile } ?: continue
            val bytes = f.readBytes()
            // A blob that is unreadable or not exactly SIZE bytes falls through to the next
            // source.
            if (bytes == null || bytes.size != SIZE) continue
            var at = 0
            fun take(n: Int): ByteArray = bytes.copyOfRange(at, at + n).also { at += n }
            return Mon(national, take(FRAMES), take(32), take(PIC), take(PIC), take(32), source)
        }
        return null
    }

    fun available(filesDir: Path): Set<Int> {
        // The result is cached per files dir string; only keep() clears it.
        availableCache?.takeIf { it.first == filesDir?.toString() }?.let { return it.second }
        val gen = synchronized(this) { availableGen }
        migrate(filesDir)
        val set = Source.entries.flatMap { source ->
            dir(filesDir, source).listFiles().mapNotNull { it.name.removeSuffix(".bin").toIntOrNull() }
        }.toSet()
        synchronized(this) { if (gen == availableGen) availableCache = filesDir?.toString() to set }
        return set
    }

    fun sources(filesDir: Path): Set<Source> =
        Source.entries.filter { source ->
            dir(filesDir, source).listFiles().any { it.name.endsWith(".bin") }
        }.toSet()

    /** Moves a 64x64 back pic down so its lowest drawn row sits on the bottom edge. */
    fun asTrainerBack(back: ByteArray): ByteArray {
        fun px(x: Int, y: Int): Int {
            // Tiled 4bpp: 8 tiles per row, 32 bytes per tile, 4 bytes per pixel row, even x in the
            // low nibble. For example, x = 9, y = 10 gives byte 296, high nibble.
            val v = back[(y / 8 * 8 + x / 8) * 32 + y % 8 * 4 + x % 8 / 2].toInt()
            return (if (x % 2 != 0) v shr 4 else v) and 0xf
        }
        val rows = (0 until 64).filter { y -> (0 until 64).any { x -> px(x, y) != 0 } }
        if (rows.isEmpty()) return back
        // For example, a lowest drawn row of 55 gives a shift of 8.
        val shift = 63 - rows.last()
        if (shift == 0) return back
        val out = ByteArray(back.size)
        for (y in 0 until 64) {
            for (x in 0 until 64) {
                val sy = y - shift
                // Rows shifted in from above are transparent.
                var v = if (sy in 0 until 64) px(x, sy) else 0
                val at = (y / 8 * 8 + x / 8) * 32 + y % 8 * 4 + x % 8 / 2
                val rest: Int
                if (x % 2 == 0) {
                    rest = out[at].toInt() and 0xf0
                } else {
                    rest = out[at].toInt() and 0xf
                    v = v shl 4
                }
                out[at] = (v or rest).toByte()
            }
        }
        return out
    }

    /** The walk cycle (frames 0, 1, 1) cropped to the box every frame's drawn pixels fit in. */
    fun walk(filesDir: Path, national: Int): List<RomArt.Image>? {
        val mon = load(filesDir, national) ?: return null
        val frames = listOf(0, 1, 1).map { f ->
            val at = f * 512
            RomArt.sprite(mon.frames.copyOfRange(at, at + 512), RomArt.palette(mon.owPal), 32, 32)
        }
        // The box is the union over all frames, so every frame keeps the same size and alignment.
        fun used(x: Int, y: Int): Boolean = frames.any { it.argb[y * 32 + x] != 0 }
        // With nothing drawn at all, the frames come back uncropped.
        val top = (0 until 32).firstOrNull { y -> (0 until 32).any { x -> used(x, y) } } ?: return frames
        val bottom = (31 downTo 0).first { y -> (0 until 32).any { x -> used(x, y) } }
        val left = (0 until 32).first { x -> (top..bottom).any { y -> used(x, y) } }
        val right = (31 downTo 0).first { x -> (top..bottom).any { y -> used(x, y) } }
        return frames.map { image ->
            val out = RomArt.Image(right - left + 1, bottom - top + 1)
            for (y in top..bottom) {
                for (x in left..right) {
                    out.argb[(y - top) * out.width + x - left] = image.argb[y * 32 + x]
                }
            }
            out
        }
    }
}
