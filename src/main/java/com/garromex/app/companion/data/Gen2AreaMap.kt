package com.garromex.app.companion.data

object Gen2AreaMap {
    private const val BAND_X = 5 // connection band width, blocks
    private const val BAND_Y = 5 // connection band height, blocks

    private const val SCREEN_W = 10
    private const val SCREEN_H = 9

    // Safety caps: a corrupt header or warp graph must degrade, never hang or blow memory.
    private const val MAX_MAPS = 64 // maps flood-filled per area
    private const val MAX_WARPS = 32 // warps decoded per header (rejects a garbage warpCount)
    private const val MAX_SIDE = 64 // sane block grid side length, blocks

    // Environments that are drawn as one stitched outdoor floor.
    private val OUTDOOR = setOf(0, 1, 2)

    // Cache keyed to the loaded ROM (by identity) and game, so the tables are only built once.
    // Callers that swap the ROM must call [romChanged].
    @Volatile private var cachedFor: ByteArray? = null
    @Volatile private var cachedKind: GameKind? = null
    @Volatile private var cached: Tables? = null
    fun romChanged() {
        // Clearing cachedFor alone forces a rebuild, because tables() only reaches the check with
        // a non-null rom.
        cachedFor = null; cached = null
    }

    /** Per-version decode tables: where the map groups, tilesets and palette maps live in [rom]. */
    class Tables(
        val rom: ByteArray,
        val mapGroups: Int, // group-pointer table offset
        val groups: Int, // number of map groups
        val tilesets: Int, // file offset of the Tileset[] table
        val tilesetCount: Int, // how many 15-byte tileset rows are valid
        val palBank: Int, // bank of the tileset palette maps
    )

    // Per-game decode layouts.
    private class Layout(val mapGroups: Int, val tilesetBank: Int, val palBank: Int)
    private fun layoutFor(kind: GameKind): Layout? = when (kind) {
        GameKind.GOLD, GameKind.SILVER -> Layout(off(0x25, 0x40ED), 5, 2)
        GameKind.CRYSTAL -> Layout(off(0x25, 0x4000), 19, 19)
        else -> null
    }

    /**
     * Build (and cache) the decode tables for the loaded ROM, or null if the layout can't be
     * resolved or the tables don't look valid.
     */
    fun tables(): Tables? {
        val rom = Gen1Dex.rom ?: return null
        val kind = activeGame
        if (cachedFor === rom && cachedKind == kind) return cached
        val layout = layoutFor(kind)
        val t = layout?.let { tablesOf(rom, it) }
        cached = t; cachedKind = kind; cachedFor = rom // always cache (so a failure isn't re-decoded)
        return t
    }

    /** Decode tables for an arbitrary [rom] of the given game (bypasses the cache). */
    fun tablesFor(rom: ByteArray, crystal: Boolean): Tables? =
        tablesOf(rom, layoutFor(if (crystal) GameKind.CRYSTAL else GameKind.GOLD)!!)

    private fun tablesOf(rom: ByteArray, l: Layout): Tables? = try {
        // The group count follows from the first group pointer: the pointer table ends where the
        // first group's data begins.
        val groups = (readU16(rom, l.mapGroups) - (l.mapGroups % 0x4000 + 0x4000)) / 2
        // The first group pointer minus the table's own banked address, halved, gives the group
        // count: for a table at 0x40ED whose first pointer is 0x4123, that is (0x4123 - 0x40ED) /
        // 2 = 27.
        if (groups !in 10..40) return null // implausible → layout mismatch
        val ts = findTilesets(rom, l.tilesetBank) ?: return null
        Tables(rom, l.mapGroups, groups, ts.first, ts.second, l.palBank)
    } catch (_: Throwable) { null }

    /** True if the 15-byte Tileset row at [off] looks sane. */
    private fun findTilesetsOk(rom: ByteArray, off: Int): Boolean {
        if (off + 15 > rom.size) return false
        // 3 bank:pointer pairs: bank byte 1..127, pointer 0x4000..0x7FFF
        for (k in intArrayOf(0, 3, 6)) {
            val bank = readU8(rom, off + k); val ptr = readU16(rom, off + k + 1)
            if (bank !in 1..127 || ptr !in 0x4000 until 0x8000) return false
        }
        // Bytes 9..10 are not checked. Bytes 13..14 hold the palette-map pointer that blocks()
        // reads with palBank.
        return readU16(rom, off + 11) == 0 && readU16(rom, off + 13) in 0x4000 until 0x8000
    }

    /**
     * Locate the longest contiguous run of valid Tileset rows in [bank]. A run is skipped as a
     * whole once counted. Returns (runStart, runLength).
     */
    private fun findTilesets(rom: ByteArray, bank: Int): Pair<Int, Int>? {
        val base = bank * 0x4000
        var best = -1; var bestLen = 0
        var i = base
        while (i < base + 0x4000) {
            var len = 0
            var j = i
            while (findTilesetsOk(rom, j)) { len++; j += 15 }
            if (len > bestLen) { bestLen = len; best = i }
            // Skipping the whole run means a later start inside it can never be counted again. A
            // run may extend past the bank end, since findTilesetsOk only checks the ROM size.
            i += if (len > 0) len * 15 else 1
        }
        // Require a clearly-valid run.
        return if (bestLen >= 20) best to bestLen else null
    }

    // --- map header decode ---

    private fun header(t: Tables, id: AreaMap.MapId): Int? {
        if (id.group !in 1..t.groups || id.num < 1) return null
        val base = off(0x25, readU16(t.rom, t.mapGroups + (id.group - 1) * 2))
        // Ceiling = the lowest other group pointer that lies after this group's pointer; a
        // group's maps never extend past that next group's data.
        val ptrs = (1..t.groups).map { off(0x25, readU16(t.rom, t.mapGroups + (it - 1) * 2)) }
        // The highest group has no ceiling, so its entries are not bounded here.
        val ceil = ptrs.filter { it > base }.minOrNull()
        // Header entries are 9 bytes and map numbers are 1-based, so map 3 starts at base + 18.
        val h = base + (id.num - 1) * 9
        if (ceil != null && h + 9 > ceil) return null // map entry doesn't fit in its group
        return h
    }

    private class Info(
        val id: AreaMap.MapId,
        val tileset: Int,
        val env: Int,
        val landmark: Int,
        val width: Int, // in blocks
        val height: Int,
        val blocks: Int, // file offset of the block grid
        val warps: List<AreaMap.MapId>,
        val connections: List<Connection> = emptyList(),
    )

    private class Connection(val edge: Int, val map: AreaMap.MapId, val offset: Int)

    // Fully decode one map's header: tileset, size, block grid, warp destinations and connections.
    private fun info(t: Tables, id: AreaMap.MapId): Info? = try {
        val h = header(t, id) ?: return null
        val rom = t.rom
        val bank = readU8(rom, h)
        val tileset = readU8(rom, h + 1)
        val attrPtr = readU16(rom, h + 3)
        val land = readU8(rom, h + 5) // landmark
        val env = readU8(rom, h + 2) // environment: 0/1/2 = outdoor
        /**
         * A tileset index beyond the validated run is rejected, so blocks() only reads checked
         * rows.
         */
        if (bank !in 1..127 || attrPtr !in 0x4000 until 0x8000 || tileset >= t.tilesetCount) return null
        val attrOff = off(bank, attrPtr)
        val blocksX = readU8(rom, attrOff + 2) // width
        val blocksY = readU8(rom, attrOff + 1) // height
        if (blocksX !in 1..MAX_SIDE || blocksY !in 1..MAX_SIDE) return null
        val b = off(readU8(rom, attrOff + 3), readU16(rom, attrOff + 4))
        if (b + blocksX * blocksY > rom.size) return null
        val eventPtr = readU16(rom, attrOff + 9)
        val events = off(readU8(rom, attrOff + 6), eventPtr)
        val nw = readU8(rom, events + 2) // warpCount
        val wBase = events + 3
        /**
         * An implausible warpCount drops the warps but keeps the map.
         */
        val warps = if (nw > MAX_WARPS) emptyList() else List(nw) { wi ->
            val w = wBase + wi * 5
            // Each warp record is 5 bytes, with the destination group at +3 and the map number at
            // +4.
            AreaMap.MapId(readU8(rom, w + 3), readU8(rom, w + 4)) // warp destination = [group,num]
        }
        // Connections: one flag bit per edge (edge 0 = bit 3), each present one a 12-byte record.
        val conns = mutableListOf<Connection>()
        val flags = readU8(rom, attrOff + 11) and 0xF
        var cp = attrOff + 12
        for (edge in 0..3) {
            // Edge 0 tests mask 8, edge 1 mask 4, edge 2 mask 2, edge 3 mask 1. Records are packed
            // only for the edges that are present, so cp advances only inside this branch.
            if (flags and (8 shr edge) != 0) {
                // The byte stays signed, so 0xFA reads as -6 and becomes offset 3 blocks; Kotlin
                // division truncates toward zero, so -7 gives -3, not -4. Edges 0 and 1 take
                // record byte 9, edges 2 and 3 byte 8.
                val offset = if (edge < 2) rom[cp + 9].toInt() else rom[cp + 8].toInt()
                conns.add(Connection(edge, AreaMap.MapId(readU8(rom, cp), readU8(rom, cp + 1)), -offset / 2))
                cp += 12
            }
        }
        Info(id, tileset, env, land, blocksX, blocksY, b, warps, conns)
    } catch (_: Throwable) { null }

    // --- flood-fill + stitch ---

    /** Build the whole-area stitching model. Returns null if unresolvable. */
    fun area(t: Tables, here: AreaMap.MapId): AreaMap.Area? {
        val hInfo = info(t, here) ?: return null

        // Outdoor: one piece stitched across connections and drawn as one floor;
        // indoor: warp flood-fill gated by landmark.
        if (hInfo.env in OUTDOOR) {
            val pieces = neighbours(t, hInfo, null)
            val st = AreaMap.stitchBounds(hInfo.width, hInfo.height, pieces, BAND_X, BAND_Y)
            // Floor coordinates are twice the block grid.
            val f = AreaMap.Floor(here, st.width * 2, st.height * 2, null, "", SCREEN_W, SCREEN_H, -st.left * 2, -st.top * 2)
            return AreaMap.Area(here, hInfo.landmark, listOf(f), true)
        }

        // Insertion order keeps the start map first.
        val infos = LinkedHashMap<AreaMap.MapId, Info>()
        val q = ArrayDeque<AreaMap.MapId>().apply { add(here) }
        while (q.isNotEmpty() && infos.size < MAX_MAPS) {
            val id = q.removeFirst()
            if (id in infos) continue
            // The start map is already decoded.
            val n = if (id == here) hInfo else info(t, id) ?: continue
            // Rejected maps are not recorded, so another warp can queue them again. The queue
            // still stays bounded because at most 64 maps are accepted, each adding at most 32
            // warps.
            if (n.env in OUTDOOR || n.landmark != hInfo.landmark) continue
            infos[id] = n
            for (w in n.warps) if (w !in infos) q.add(w)
        }
        // Floor dims are twice the map's block extent.
        val maps = infos.values.map { i ->
            AreaMap.MapInfo(
                i.id, 0L, 0L,
                i.width * 2, i.height * 2, i.landmark, i.env, null, i.warps,
            )
        }
        return AreaMap.Area(here, hInfo.landmark, AreaMap.floors(maps, here, SCREEN_W, SCREEN_H))
    }

    // --- block rendering (32×32 px per block) ---

    /** Render the map [id] (outdoor maps stitched with their connections), or null. */
    fun render(t: Tables, id: AreaMap.MapId, read: (Long, Int) -> ByteArray?): RomArt.Image? =
        try {
            val m = info(t, id) ?: return null
            // A failed or short read falls back to the grey default palette.
            val bp = try { read(wramx(5, 0xD000), 64) } catch (_: Throwable) { null }
            val pal = palettes(bp)
            val blk = blocks(t, m, pal) ?: return null
            if (m.env in OUTDOOR) {
                // Same stitching as area(): fold the connected outdoor neighbours in.
                val nb = neighbours(t, m, pal)
                val st = AreaMap.stitchBounds(m.width, m.height, nb, BAND_X, BAND_Y)
                return AreaMap.stitch(AreaMap.Piece(m.width, m.height, 0, 0, blk), nb, st, 32)
            }
            val img = RomArt.Image(m.width * 32, m.height * 32)
            for (by in 0 until m.height) for (bx in 0 until m.width) {
                val block = blk(bx, by)
                // Copies one 32-pixel row of the block into the image row at the block's pixel
                // position.
                for (r in 0 until 32) block.copyInto(img.argb, (by * 32 + r) * img.width + bx * 32, r * 32, r * 32 + 32)
            }
            img
        } catch (_: Throwable) { null }

    /** The outdoor connection neighbours, each placed relative to [m] with a block decoder when [pal] is given. */
    private fun neighbours(t: Tables, m: Info, pal: IntArray?): List<AreaMap.Piece> {
        val out = ArrayList<AreaMap.Piece>()
        for (cn in m.connections) {
            val n = info(t, cn.map) ?: continue
            if (n.id == m.id) continue // skip a self-connection
            val f = AreaMap.connectionPlace(cn.edge, m.width, m.height, n.width, n.height, cn.offset)
            val nbl = if (pal != null) blocks(t, n, pal) else null
            // With no palette the piece only supplies its size and placement, which area() uses
            // for bounds.
            out.add(AreaMap.Piece(n.width, n.height, f.first, f.second) { bx, by -> nbl?.invoke(bx, by) })
        }
        return out
    }

    // --- pure decode pieces ---

    // Decode one map's tileset once; each 32×32 block is then drawn lazily and cached by block index.
    private fun blocks(t: Tables, m: Info, pal: IntArray): ((Int, Int) -> IntArray)? {
        val rom = t.rom
        val r = t.tilesets + m.tileset * 15
        // The 8192-byte cap holds at most 512 tiles of 16 bytes.
        val tiles = Gen2Lz.decompress(rom, off(readU8(rom, r), readU16(rom, r + 1)), 8192) ?: return null
        val blockmap = off(readU8(rom, r + 3), readU16(rom, r + 4))
        val palmap = off(t.palBank, readU16(rom, r + 13))
        val cache = HashMap<Int, IntArray>()
        return fun(bx: Int, by: Int): IntArray {
            // Masking to 0x7F keeps the index in 0..127, so the cache never holds more than 128
            // blocks and blockmap reads stay within 128 * 16 bytes.
            val idx = readU8(rom, m.blocks + by * m.width + bx) and 0x7F
            cache[idx]?.let { return it }
            val out = IntArray(32 * 32)
            // A block is 4×4 tiles of 8×8 px.
            for (cy in 0 until 4) for (cx in 0 until 4) {
                val entry = readU8(rom, blockmap + idx * 16 + cy * 4 + cx)
                // Tile ids $60-$7F are skipped; $80 and up follow the first $60 tiles.
                val ti = (if (entry < 0x60) entry else if (entry < 0x80) continue else (entry and 0x7F) + 96) * 16
                if (ti + 16 > tiles.size) continue // leaves the init colour
                // The palette map holds one nibble per tile entry, two per byte: even entries use
                // the low nibble and odd ones the high nibble. It is indexed by the raw entry, not
                // the remapped tile.
                val attrByte = readU8(rom, palmap + (entry shr 1))
                val attr = (if ((entry and 1) == 0) attrByte else attrByte shr 4) and 7
                // Tile is 16 bytes (8 rows × 2 bit-planes), 2bpp colour per pixel.
                for (row in 0 until 8) {
                    val lo = tiles[ti + row * 2].toInt() and 0xFF // bit-plane 0
                    val hi = tiles[ti + row * 2 + 1].toInt() and 0xFF // bit-plane 1
                    val orow = (cy * 8 + row) * 32
                    for (colPx in 0 until 8) {
                        // Bit 7 is the leftmost pixel.
                        val c = 7 - colPx
                        val v = ((lo shr c) and 1) or (((hi shr c) and 1) shl 1)
                        // attr is 0..7 and v is 0..3, so the index stays within 0..31 of the
                        // 32-entry palette.
                        out[orow + cx * 8 + colPx] = pal[attr * 4 + v]
                    }
                }
            }
            cache[idx] = out
            return out
        }
    }

    // Eight 4-colour BG palettes from 64 bytes of RGB555 data, or a grey default when the
    // data is missing or blank.
    private fun palettes(bp: ByteArray?): IntArray {
        if (bp == null || bp.size < 64) return IntArray(32) { gen1Default[it % 4] }
        if (bp.all { it == 0.toByte() }) return IntArray(32) { gen1Default[it % 4] }
        val p = IntArray(32)
        for (i in 0 until 32) {
            val v = (bp[i * 2].toInt() and 0xFF) or ((bp[i * 2 + 1].toInt() and 0xFF) shl 8)
            // RGB555 keeps red in the low 5 bits, which go to ARGB bits 16..23.
            p[i] = (0xFF shl 24) or (ch(v and 0x1F) shl 16) or (ch((v shr 5) and 0x1F) shl 8) or ch((v shr 10) and 0x1F)
        }
        return p
    }

    /**
     * Widens 5 bits to 8 by repeating the top bits: 31 gives 255, 16 gives 132.
     */
    private fun ch(c: Int) = (c shl 3) or (c shr 2)

    private val gen1Default = intArrayOf(0xFFF8F8F8.toInt(), 0xFFA8A8A8.toInt(), 0xFF585858.toInt(), 0xFF101010.toInt())

    private fun readU8(b: ByteArray, o: Int) = b[o].toInt() and 0xFF
    /**
     * Little-endian: the low byte comes first.
     */
    private fun readU16(b: ByteArray, o: Int) = readU8(b, o) or (readU8(b, o + 1) shl 8)

    // Banked address -> ROM file offset for the 16384-byte banks.
    private fun off(x: Int, a: Int): Int = if (a >= 0x4000) a - 0x4000 + x * 0x4000 else a
}
