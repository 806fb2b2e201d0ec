package com.garromex.app.companion.data

// CRC keying the area map tables currently in use
@Volatile
var activeAreaMapCrc: Long = 0L

/**
 * The volatile CRC is read once per call; the result is null when no tables match it.
 */
internal fun activeAreaMapTables(): AreaMapTables? = AREA_MAP_TABLES[activeAreaMapCrc]

/**
 * Reads map headers, layouts and tilesets from the ROM to group an indoor area into
 * floors, and renders maps and their stitched neighbours.
 */
object AreaMap {

    /** Warp group byte for a destination decided at run time; such warps are skipped. */
    private const val DYNAMIC = 127
    const val MAX_BG_EVENTS = 64
    private const val MAX_MAPS = 64
    const val MAX_OBJECTS = 64
    private const val MAX_SIDE = 512
    private const val MAX_WARPS = 64
    private const val METATILES_TOTAL = 1024
    const val OUTDOOR_AREAS = true
    /** Floor number of a rooftop. */
    const val ROOF = 127
    /** Blocks one screen shows. */
    const val SCREEN_H = 10
    const val SCREEN_W = 15
    private const val TILES_TOTAL = 1024

    /** Map types that are shown as a single outdoor map. */
    private val OUTDOOR = setOf(0, 1, 2, 3, 5, 6)

    /** The coordinate every location speaks. */
    data class MapId(val group: Int, val num: Int)

    class Bounds(val left: Int, val top: Int, val width: Int, val height: Int)

    /** A map of [w] x [h] blocks placed at [x], [y]; [block] gives a block's pixels or null. */
    class Piece(val w: Int, val h: Int, val x: Int, val y: Int, val block: (Int, Int) -> IntArray?)

    /** Box around the middle map and the parts of its neighbours within the band around it. */
    internal fun stitchBounds(w: Int, h: Int, neighbours: List<Piece>, bandX: Int, bandY: Int): Bounds {
        var left = 0; var top = 0; var right = w; var bottom = h
        for (p in neighbours) {
            // Each neighbour is clipped to the band, and a neighbour wholly outside it leaves the
            // box unchanged; the box always holds the middle map at 0..w, 0..h.
            val x0 = maxOf(p.x, -bandX); val y0 = maxOf(p.y, -bandY)
            val x1 = minOf(p.x + p.w, w + bandX); val y1 = minOf(p.y + p.h, h + bandY)
            if (x0 < x1 && y0 < y1) {
                left = minOf(left, x0); top = minOf(top, y0)
                right = maxOf(right, x1); bottom = maxOf(bottom, y1)
            }
        }
        return Bounds(left, top, right - left, bottom - top)
    }

    /** Draws the neighbours dimmed, then the middle map over them. */
    internal fun stitch(middle: Piece, neighbours: List<Piece>, bounds: Bounds, blockPx: Int): RomArt.Image {
        val out = RomArt.Image(bounds.width * blockPx, bounds.height * blockPx)
        fun draw(p: Piece, dim: Boolean) {
            for (row in 0 until p.h) for (col in 0 until p.w) {
                // Neighbours placed above or left of the middle map give negative x or y, which
                // bounds.left and bounds.top shift back to zero.
                val cx = p.x + col - bounds.left; val cy = p.y + row - bounds.top
                if (cx < 0 || cx >= bounds.width || cy < 0 || cy >= bounds.height) continue
                val px = p.block(col, row) ?: continue
                for (r in 0 until blockPx) {
                    val base = (cy * blockPx + r) * out.width + cx * blockPx
                    for (c in 0 until blockPx) {
                        val v = px[r * blockPx + c]
                        // Pixels with zero alpha are copied as they are, and the middle map is
                        // drawn last, so it covers any overlap.
                        out.argb[base + c] = if (dim && v ushr 24 != 0) dimmed(v) else v
                    }
                }
            }
        }
        for (n in neighbours) draw(n, true)
        draw(middle, false)
        return out
    }

    /** Scales each colour channel to 3/5, keeping alpha. */
    private fun dimmed(c: Int): Int {
        fun ch(v: Int) = v * 3 / 5
        // Each channel is cut to 3/5, so 200 becomes 120.
        return (c and 0xFFFFFF.inv()) or (ch(c shr 16 and 0xFF) shl 16) or (ch(c shr 8 and 0xFF) shl 8) or ch(c and 0xFF)
    }

    /** Top-left block of a neighbour: edge 0 above, 1 below, 2 left, anything else right. */
    internal fun connectionPlace(edge: Int, w: Int, h: Int, nw: Int, nh: Int, offset: Int): Pair<Int, Int> = when (edge) {
        // For example, edge 0 with nh = 20 puts the neighbour at y = -20, and the offset slides it
        // along the shared edge.
        0 -> offset to -nh
        1 -> offset to h
        2 -> -nw to offset
        else -> w to offset
    }

    /** True when at least two thirds of the non-empty groups have a readable map among their first four. */
    fun matches(t: AreaMapTables, read: (Long, Int) -> ByteArray): Boolean = runCatching {
        val groups = t.tiles.indices.filter { t.tiles[it] > 0 }
        if (groups.isEmpty()) return false
        // Only the first four maps of each group are probed, so 9 non-empty groups need 6 hits.
        val found = groups.count { g -> (0 until minOf(4, t.tiles[g])).any { info(t, MapId(g, it), read) != null } }
        found * 3 >= groups.size * 2
    }.getOrDefault(false)

    /** ROM address of the map header for [id], or null when out of range. */
    internal fun header(t: AreaMapTables, id: MapId, read: (Long, Int) -> ByteArray): Long? {
        if (id.group !in t.tiles.indices || id.num !in 0 until t.tiles[id.group]) return null
        // Each group table entry is XORed with mapGroupsXor before use.
        val bank = readU32(read, t.bitHash + id.group * 4L) xor t.base
        if (!inRom(bank)) return null
        return readU32(read, bank + id.num * 4L).takeIf { inRom(it) }
    }

    /** Null on anything unreadable. */
    internal fun info(t: AreaMapTables, id: MapId, read: (Long, Int) -> ByteArray): MapInfo? = runCatching {
        val h = header(t, id, read) ?: return null
        val head = read(h, 0x1C)
        val layout = u32(head, 0)
        if (!inRom(layout)) return null
        val dims = read(layout, 0x18)
        val w = u32(dims, 0).toInt(); val ht = u32(dims, 4).toInt()
        // Both sides must be 1..512 and three further layout pointers must lie in the ROM, or the
        // map is rejected.
        if (w !in 1..MAX_SIDE || ht !in 1..MAX_SIDE || !inRom(u32(dims, 12)) || !inRom(u32(dims, 16)) || !inRom(u32(dims, 20))) return null
        val warps = mutableListOf<MapId>()
        val warpEvents = u32(head, 4)
        if (inRom(warpEvents)) read(warpEvents, 0x14).let { e ->
            val n = e[1].toInt() and 0xFF
            val at = u32(e, 8)
            if (n in 1..MAX_WARPS && inRom(at)) read(at, 8 * n).let { w8 ->
                for (i in 0 until n) w8[i * 8 + 7].toInt().and(0xFF).let {
                    if (it != DYNAMIC) warps.add(MapId(it, w8[i * 8 + 6].toInt().and(0xFF)))
                }
            }
        }
        // A negative offset means there is no floor field, and 0 means no number; the byte is
        // signed, so 0xFF gives -1, labelled B1F.
        val floor = t.levelRow.takeIf { it >= 0 }?.let { head[it].toInt().takeIf { n -> n != 0 } }
        // A wide map section is two little-endian bytes, which moves the map type from byte 23 to
        // byte 24.
        val mapsec = if (t.compact) head[20].toInt().and(0xFF) or (head[21].toInt().and(0xFF) shl 8) else head[20].toInt().and(0xFF)
        val mapType = head[if (t.compact) 24 else 23].toInt().and(0xFF)
        MapInfo(id, h, layout, w, ht, mapsec, mapType, floor, warps)
    }.getOrNull()

    /** Null when there is nothing honest to show. */
    fun area(t: AreaMapTables, here: MapId, read: (Long, Int) -> ByteArray): Area? {
        val hereInfo = info(t, here, read) ?: return null
        if (hereInfo.type in OUTDOOR) return Area(here, hereInfo.mapsec, listOf(Floor(here, hereInfo.width, hereInfo.height, null, "")), outdoor = true)
        val seen = LinkedHashMap<MapId, MapInfo>()
        val queue = ArrayDeque<MapId>()
        queue.add(here)
        // Breadth-first over warps, staying indoors and in the same map section.
        fun walk() {
            // The seen check stops warp cycles, and the walk ends once MAX_MAPS maps are accepted.
            while (queue.isNotEmpty() && seen.size < MAX_MAPS) {
                val id = queue.removeFirst()
                if (id in seen) continue
                val m = if (id == here) hereInfo else info(t, id, read) ?: continue
                // Outdoor maps and maps of another section are neither kept nor followed.
                if (m.type !in OUTDOOR && m.mapsec == hereInfo.mapsec) {
                    seen[id] = m
                    for (w in m.warps) if (w !in seen) queue.add(w)
                }
            }
        }
        walk()
        // A size of 1 means only the starting map was accepted; it stays in seen, so the second
        // walk skips it.
        if (seen.size == 1) {
            // No warp led anywhere: also start from maps of the same group that warp here.
            val n = if (here.group in t.tiles.indices) t.tiles[here.group] else 0
            for (num in 0 until n) { val id = MapId(here.group, num); if (id != here) info(t, id, read)?.let { if (here in it.warps) queue.add(id) } }
            walk()
        }
        return Area(here, hereInfo.mapsec, floors(seen.values.toList(), here))
    }

    /** An indoor area's floors, or the single map of an outdoor one. */
    class Area(val here: MapId, val mapsec: Int, val floors: List<Floor>, val outdoor: Boolean = false) {
        val worthShowing: Boolean get() = outdoor || floors.isNotEmpty()
        fun indexOf(id: MapId) = floors.indexOfFirst { it.id == id }
        /** True when the floor of [id] is larger than one screen. */
        fun opensOn(id: MapId) = !outdoor && worthShowing && floors.getOrNull(indexOf(id))?.let { it.width > it.screenW || it.height > it.screenH } == true
    }

    data class Floor(val id: MapId, val width: Int, val height: Int, val floorNum: Int?, val label: String, val screenW: Int = SCREEN_W, val screenH: Int = SCREEN_H, val originX: Int = 0, val originY: Int = 0)

    class MapInfo(val id: MapId, val header: Long, val layout: Long, val width: Int, val height: Int, val mapsec: Int, val type: Int, val floorNum: Int?, val warps: List<MapId>)

    /** Numbered floors in floor order; unnumbered maps only when none are numbered, else just the current one. */
    internal fun floors(maps: List<MapInfo>, here: MapId, screenW: Int = SCREEN_W, screenH: Int = SCREEN_H): List<Floor> {
        val by = compareBy<MapInfo>({ it.id.group }, { it.id.num })
        val ordered = maps.filter { it.floorNum != null }.sortedWith(compareBy<MapInfo> { floorOrder(it.floorNum!!) }.then(by))
        val loose = maps.filter { it.floorNum == null }.sortedWith(by)
        /**
         * Unnumbered maps are kept only when no floor has a number; otherwise only the current map
         * is kept, if it is unnumbered.
         */
        val free = if (ordered.isEmpty()) loose else loose.filter { it.id == here }
        val accepted = ArrayList<Floor>()
        val seen = HashMap<String, Int>()
        /**
         * Repeated labels get a suffix in group and number order, so two 1F maps become "1F" and
         * "1F-2".
         */
        for (m in ordered) { val f = floorLabel(m.floorNum!!); val n = (seen[f] ?: 0) + 1; seen[f] = n; accepted.add(Floor(m.id, m.width, m.height, m.floorNum, if (n == 1) f else "$f-$n", screenW, screenH)) }
        for ((i, m) in free.withIndex()) accepted.add(Floor(m.id, m.width, m.height, null, (i + 1).toString(), screenW, screenH))
        return accepted
    }

    fun floorLabel(n: Int): String = when {
        n == ROOF -> "RF"
        // For example, -2 gives "B2F".
        n < 0 -> "B${-n}F"
        else -> "${n}F"
    }

    /** Sort key that puts the roof above every numbered floor. */
    private fun floorOrder(n: Int) = if (n == ROOF) Int.MAX_VALUE else n

    /** Null on anything unreadable. */
    fun render(t: AreaMapTables, id: MapId, read: (Long, Int) -> ByteArray): RomArt.Image? = runCatching {
        val hdr = info(t, id, read) ?: return null
        val layout = read(hdr.layout, 0x1C)
        val nums = t.numbersFor(layout[0x18].toInt())
        val primary = tileset(t, nums, u32(layout, 0x10), true, read) ?: return null
        val secondary = tileset(t, nums, u32(layout, 0x14), false, read) ?: return null
        val pal = IntArray(256)
        // There are 13 palettes of 16 colours at 32 bytes each; slots below nums.palettes come
        // from the primary set and the rest from the secondary, read at the same absolute offset.
        for (i in 0 until 13) {
            val src = if (i < nums.palettes) primary.palettes else secondary.palettes
            for (c in 0 until 16) pal[i * 16 + c] = bgr555(src[i * 32 + c * 2].toInt().and(0xFF) or (src[i * 32 + c * 2 + 1].toInt().and(0xFF) shl 8))
        }
        // Colour 0 of palette 0 fills every metatile pixel that no tile covers.
        val backdrop = pal[0]
        val w = hdr.width; val h = hdr.height
        val grid = grid(u32(layout, 0xC), w, h, read) ?: return null
        val img = RomArt.Image(w * 16, h * 16)
        val cache = HashMap<Int, IntArray?>()
        for (y in 0 until h) for (x in 0 until w) {
            val v = grid[(y * w + x) * 2].toInt().and(0xFF) or (grid[(y * w + x) * 2 + 1].toInt().and(0xFF) shl 8)
            val mt = v and t.walkableMask
            // A block whose metatile index equals the full mask is left transparent.
            if (mt == t.walkableMask) continue
            val raster = renderMetatile(cache, nums, primary, secondary, t, backdrop, pal, mt) ?: continue
            for (py in 0 until 16) System.arraycopy(raster, py * 16, img.argb, (y * 16 + py) * img.width + x * 16, 16)
        }
        img
    }.getOrNull()

    private class Tileset(val tiles: ByteArray, val palettes: ByteArray, val metatiles: ByteArray)

    /** One 8-pixel row of a 4bpp tile; null when out of the tileset. */
    private fun tileRow(n: AreaMapTables.Numbers, p: Tileset, s: Tileset, tile: Int, row: Int): Int? {
        // Tile numbers below n.tiles come from the primary set, and the rest are rebased into the
        // secondary set.
        val (buf, i) = if (tile < n.tiles) p.tiles to tile else s.tiles to tile - n.tiles
        val o = i * 32 + row * 4
        if (o < 0 || o + 4 > buf.size) return null
        return buf[o].toInt().and(0xFF) or (buf[o + 1].toInt().and(0xFF) shl 8) or (buf[o + 2].toInt().and(0xFF) shl 16) or (buf[o + 3].toInt().and(0xFF) shl 24)
    }

    /** A 16x16 metatile drawn over the backdrop, cached per index. */
    private fun renderMetatile(
        cache: HashMap<Int, IntArray?>, n: AreaMapTables.Numbers, primary: Tileset, secondary: Tileset,
        t: AreaMapTables, backdrop: Int, pal: IntArray, mt: Int
    ): IntArray? = cache.getOrPut(mt) {
        val (buf, i) = if (mt < n.metatiles) primary.metatiles to mt else secondary.metatiles to mt - n.metatiles
        // A metatile past the end of its buffer caches null, so its blocks stay transparent.
        val o = i * t.levelMask; if (o + t.levelMask > buf.size) return@getOrPut null
        val px = IntArray(16 * 16) { backdrop }
        // Each 2-byte entry is one 8x8 tile, and bits 0 and 1 of k pick its quadrant, so entries k
        // and k+4 share a quadrant and the later one is drawn over the earlier, with index 0 left
        // see-through.
        for (k in 0 until t.levelMask / 2) {
            val v = buf[o + k * 2].toInt().and(0xFF) or (buf[o + k * 2 + 1].toInt().and(0xFF) shl 8)
            // Bits 0-9 hold the tile number, bit 10 a horizontal flip, bit 11 a vertical flip, and
            // bits 12-15 the palette.
            val tile = v and 0x3FF
            val flipX = v and 0x400 != 0; val flipY = v and 0x800 != 0
            val pi = v ushr 12
            // For example, k = 5 lands at (8, 0), the top-right quadrant, over the tile from k =
            // 1.
            val (sx, sy) = (k and 1) * 8 to (k shr 1 and 1) * 8
            for (row in 0 until 8) {
                val bits = tileRow(n, primary, secondary, tile, if (flipY) 7 - row else row) ?: continue
                for (c in 0 until 8) {
                    // Pixel c is nibble c of the little-endian row, low nibble first, so a
                    // horizontal flip reads the nibbles from the high end.
                    val index = (bits ushr (4 * if (flipX) 7 - c else c)) and 0xF
                    if (index != 0) px[(sy + row) * 16 + sx + c] = pal[pi * 16 + index]
                }
            }
        }
        px
    }

    /** Box-downscales by [f], averaging opaque pixels; a cell stays clear unless at least half of it is opaque. */
    fun shrink(img: RomArt.Image, f: Int): RomArt.Image {
        // Integer division drops any partial cell at the right or bottom edge.
        val out = RomArt.Image((img.width / f).coerceAtLeast(1), (img.height / f).coerceAtLeast(1))
        for (y in 0 until out.height) for (x in 0 until out.width) {
            var n = 0; var r = 0; var g = 0; var b = 0
            for (sy in y * f until y * f + f) for (sx in x * f until x * f + f) {
                val c = img.argb[sy * img.width + sx]; if (c ushr 24 != 0) { r += c shr 16 and 0xFF; g += c shr 8 and 0xFF; b += c and 0xFF; n++ }
            }
            // With f = 2, at least 2 of the 4 pixels must be opaque; this also keeps n above zero
            // for the division.
            if (n * 2 >= f * f) out.argb[y * out.width + x] = 0xFF shl 24 or (r / n shl 16) or (g / n shl 8) or (b / n)
        }
        return out
    }

    /** The block grid, LZ77-compressed when the header announces exactly its size, raw otherwise. */
    private fun grid(at: Long, w: Int, h: Int, read: (Long, Int) -> ByteArray): ByteArray? {
        if (!inRom(at)) return null
        val need = w * h * 2
        val word = read(at, 4)
        // The LZ77 header is type byte 0x10 and a 24-bit little-endian output size; a 20x15 map
        // needs 600 bytes, and any other size means the grid is stored raw.
        if (word[0].toInt() != 0x10 || ((word[1].toInt() and 0xFF) or (word[2].toInt().and(0xFF) shl 8) or (word[3].toInt().and(0xFF) shl 16)) != need)
            return read(at, need)   // raw
        // This covers the 4-byte header, one flag byte per 8 literal bytes and 8 bytes of slack.
        val lz = read(at, need + 4 + need / 8 + 8)
        return Gfx.lz77(lz).takeIf { it.size == need }
    }

    private fun tileset(t: AreaMapTables, n: AreaMapTables.Numbers, header: Long, primary: Boolean, read: (Long, Int) -> ByteArray): Tileset? {
        if (!inRom(header)) return null
        val h = read(header, 16)
        val compressed = h[0].toInt() != 0
        val tiles = u32(h, 4); val palettes = u32(h, 8); val metatiles = u32(h, 12)
        if (!inRom(tiles) || !inRom(palettes) || !inRom(metatiles)) return null
        // The tile count is used only when the tiles are stored uncompressed.
        val tileCount = if (primary) n.tiles else TILES_TOTAL - n.tiles
        val tilesBuf = if (compressed) {
            val lz = read(tiles, 8)
            when {
                lz[0].toInt() == 0x10 -> {
                    val size = (lz[1].toInt() and 0xFF) or (lz[2].toInt() and 0xFF shl 8) or (lz[3].toInt() and 0xFF shl 16)
                    // Sizes outside 32..0x8000 count as unreadable.
                    if (size !in 32..0x8000) return null
                    Gfx.lz77(read(tiles, size + 4 + size / 8 + 8))
                }
                Smol.isSmol(lz) -> {
                    val size = ((u32(lz, 0) shr 4) and 0x3FFF).toInt() * 4
                    if (size !in 32..0x8000) return null
                    Smol.decompress(read(tiles, size + 256))
                }
                else -> return null
            }
        } else {
            read(tiles, tileCount * 32)
        }
        // The metatile total is raised to metatileMask + 1 when the mask allows more than 1024,
        // and the secondary set gets whatever the primary does not.
        val metaCount = if (primary) n.metatiles else maxOf(METATILES_TOTAL, t.walkableMask + 1) - n.metatiles
        return Tileset(tilesBuf, read(palettes, 512), read(metatiles, metaCount * t.levelMask))
    }

    internal fun u32(b: ByteArray, o: Int): Long = (b[o].toLong() and 0xFF) or (b[o + 1].toLong() and 0xFF shl 8) or (b[o + 2].toLong() and 0xFF shl 16) or (b[o + 3].toLong() and 0xFF shl 24)

    private fun readU32(read: (Long, Int) -> ByteArray, a: Long): Long = u32(read(a, 4), 0)

    private fun bgr555(v: Int): Int {
        val r = v and 0x1F; val g = v shr 5 and 0x1F; val b = v shr 10 and 0x1F
        // Repeating each 5-bit channel's top bits in its low bits widens it to 8 bits, so 31
        // becomes 255 and 0 stays 0.
        return 0xFF shl 24 or ((r shl 3) or (r shr 2) shl 16) or ((g shl 3) or (g shr 2) shl 8) or ((b shl 3) or (b shr 2))
    }

    /**
     * This is the 32 MiB window from 0x08000000 up to 0x0A000000, and every pointer read from the
     * ROM is checked against it before being followed.
     */
    internal fun inRom(a: Long) = a in 0x08000000L until 0x0A000000L
}
