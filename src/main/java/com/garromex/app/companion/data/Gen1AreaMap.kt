/*
 * Finds the map tables inside a loaded first-generation ROM image by pattern scans and decodes map
 * headers into Info records. It builds AreaMap areas from them and renders maps to ARGB pixels.
 * tables() or tablesFor() must run first. Their Tables result is then passed to area() and
 * render(). Found tables are cached per ROM array and game. Each Tables instance also caches its
 * own warp graph. Map ids below FIRST_INDOOR_MAP are treated as outdoor: they are stitched to
 * their neighbours through connections. Other ids are grouped with maps they warp to when the two
 * share a name or tileset.
 */
package com.garromex.app.companion.data

object Gen1AreaMap {

    /**
     * info() rejects ids outside 0 until NUM_MAPS.
     */
    private const val NUM_MAPS = 248
    /**
     * Ids below this take the fixed 3-byte town-map entry, the connection stitching and the town
     * palette lookup; they never enter the warp graph.
     */
    private const val FIRST_INDOOR_MAP = 37
    /**
     * Warp destinations equal to this value are dropped from Info.warps.
     */
    private const val LAST_MAP = 0xFF

    // Floor number of each multi-level map, keyed by map id.
    private val FLOORS = mapOf(
        52 to 1, 53 to 2,
        59 to 1, 60 to -1, 61 to -2,
        82 to 1, 232 to -1,
        95 to 1, 96 to 2, 97 to 3, 98 to -1,
        108 to 1, 194 to 2, 198 to 3,
        128 to 1, 129 to 2, 130 to 3, 131 to 127,
        142 to 1, 143 to 2, 144 to 3, 145 to 4,
        146 to 5, 147 to 6, 148 to 7,
        192 to 1,
        159 to -1, 160 to -2, 161 to -3, 162 to -4,
        165 to 1, 214 to 2, 215 to 3, 216 to -1,
        175 to 1, 176 to 2,
        199 to -1, 200 to -2, 201 to -3, 202 to -4,
        181 to 1, 207 to 2, 208 to 3, 209 to 4,
        210 to 5, 211 to 6, 212 to 7, 213 to 8,
        233 to 9, 234 to 10, 235 to 11,
        228 to 1, 226 to 2, 227 to -1
    )

    private val CERULEAN_CAVE = 226..228

    /**
     * area() returns null for these ids.
     */
    private val DEPT_STORE = setOf(122, 123, 124, 125, 126, 127, 136)

    /**
     * File offsets of the per-map header pointer table and bank table for one game kind.
     */
    private class Layout(val headerPtrs: Int, val headerBanks: Int)

    /**
     * Kinds not listed give null, so tables() and tablesFor() return null for them.
     */
    private fun layoutFor(kind: GameKind): Layout? = when (kind) {
        GameKind.YELLOW -> Layout(off(63, 0x41F2), off(63, 0x43E4))
        GameKind.RED, GameKind.BLUE -> Layout(
            if (gen1Shin) 0x1AD else 0x1AE,
            off(3, 0x423D))
        GameKind.GREEN_JP -> Layout(0x1BCB, off(3, 0x4883))
        else -> null
    }

    /**
     * File offsets of the located tables; palettes is -1 when findPalettes found nothing, which
     * makes palette() use fixed greys.
     */
    class Tables(
        val rom: ByteArray,
        val headerPtrs: Int,
        val headerBanks: Int,
        val tilesets: Int,
        val tilesetCount: Int,
        val externalEntries: Int,
        val internalEntries: Int,
        val entryBank: Int,
        val palettes: Int
    ) {
        /**
         * Filled on the first graph() call for this instance and reused afterwards.
         */
        internal var graph: Map<Int, Info>? = null
    }

    /**
     * edge is the direction index 0..3 taken from the header mask order; offset is the negated
     * half of a signed header byte.
     */
    class Connection(val edge: Int, val map: Int, val offset: Int)

    /**
     * cell and name come from entry(); both are -1 when no town-map entry matches.
     */
    class Info(
        val id: Int,
        val tileset: Int,
        val width: Int,
        val height: Int,
        val blocks: Int,
        val warps: List<Int>,
        val name: Int,
        val cell: Int,
        val connections: List<Connection> = emptyList()
    )

    @Volatile private var cached: Tables? = null
    @Volatile private var cachedFor: ByteArray? = null
    @Volatile private var cachedKind: GameKind? = null

    /**
     * A cached null is returned as well, so a ROM with no usable tables is not rescanned until
     * romChanged() or a new array or game.
     */
    fun tables(): Tables? {
        val rom = Gen1Dex.rom ?: return null
        val game = activeGame
        // Identity comparison: a different array with equal contents still triggers a rescan.
        if (cachedFor === rom && cachedKind === game) return cached
        val tables = layoutFor(game)?.let { tablesOf(rom, it) }
        cached = tables
        cachedKind = game
        // cachedFor is written last, so a reader whose volatile read of it matches already sees
        // the tables stored just before.
        cachedFor = rom
        return tables
    }

    /**
     * Clearing cachedFor makes the next tables() call rebuild even for the same array, such as
     * after its bytes were modified in place.
     */
    fun romChanged() { cachedFor = null; cached = null }

    /**
     * Always scans; nothing is cached.
     */
    fun tablesFor(rom: ByteArray, kind: GameKind): Tables? =
        layoutFor(kind)?.let { tablesOf(rom, it) }

    private fun tablesOf(rom: ByteArray, l: Layout): Tables? {
        return try {
            val (ts, count) = findTilesets(rom) ?: return null
            val holder = findTownMapEntries(rom) ?: return null
            val (ext, int, bank) = holder
            val pal = findPalettes(rom, bank) ?: -1
            val t = Tables(rom, l.headerPtrs, l.headerBanks, ts, count, ext, int, bank, pal)
            // Map 0 must decode as tileset 0, 10 wide and 9 high; any other result means the
            // layout offsets do not fit this ROM.
            if (info(t, 0)?.let { it.tileset == 0 && it.width == 10 && it.height == 9 } != true) return null
            t
        } catch (e: Throwable) { null }
    }

    // Longest run of plausible 12-byte tileset headers within ROM bank 3.
    private fun findTilesets(rom: ByteArray): Pair<Int, Int>? {
        var bestAt = -1
        var bestCount = 0
        // File offsets 0xC000..0xFFFF are bank 3 (3 * 0x4000).
        var addr = 0xC000
        while (addr < 0x10000) {
            var n = 0
            while (tilesetsOk(rom, addr + n * 12)) n++
            if (n > bestCount) { bestCount = n; bestAt = addr }
            // Jumps past a whole run, otherwise advances one byte; e.g. a 24-entry run at 0xC100
            // resumes the scan at 0xC220.
            addr += if (n > 0) n * 12 else 1
        }
        // Fewer than 20 consecutive headers is treated as not found.
        return if (bestCount >= 20) bestAt to bestCount else null
    }

    /**
     * Byte 0 in 1..63, two pointers in the banked window 0x4000..0x7FFF, a third below 0x8000 and
     * byte 11 at most 3.
     */
    private fun tilesetsOk(b: ByteArray, o: Int): Boolean {
        if (o + 12 > b.size) return false
        val id = u8(b, o)
        if (id !in 1..63) return false
        if (u16(b, o + 1) !in 0x4000..0x7FFF) return false
        if (u16(b, o + 3) !in 0x4000..0x7FFF) return false
        if (u16(b, o + 5) >= 0x8000) return false
        if (u8(b, o + 11) > 3) return false
        return true
    }

    private val mapMusic = byteArrayOf(0x01, 0x04, 0x00, 0x21)
    /**
     * Returns (file offset from the pointer at +20, file offset from the pointer at +8, bank of
     * the match); both pointers are resolved in the match's own bank.
     */
    private fun findTownMapEntries(rom: ByteArray): Triple<Int, Int, Int>? {
        val sig = byteArrayOf(0xFE.toByte(), 0x25, 0x38)
        // Stopping 22 bytes early keeps the reads up to i + 21 inside the array.
        scan@ for (i in 0 until rom.size - 22) {
            if (rom[i] != sig[0] || rom[i + 1] != sig[1] || rom[i + 2] != sig[2]) continue
            for (k in 0 until 4) if (rom[i + 4 + k] != mapMusic[k]) continue@scan
            if (u8(rom, i + 19) != 0x21) continue
            val bank = i / 0x4000
            val header = u16(rom, i + 8)
            val blocks = u16(rom, i + 20)
            // Matches in bank 0 are rejected.
            if (bank > 0 && header in 0x4000..0x7FFF && blocks in 0x4000..0x7FFF)
                return Triple(off(bank, blocks), off(bank, header), bank)
        }
        return null
    }

    // Palette table: the longest run of 8-byte entries that start with the same light colour.
    private fun findPalettes(rom: ByteArray, bank: Int): Int? {
        val base = bank * 0x4000
        var best = -1
        var bestRun = 0
        var i = base
        while (i < base + 0x4000 - 8) {
            val first = u16(rom, i)
            var run = 0
            // Runs are counted only from a colour whose three 5-bit channels are all at least 24.
            if (first.findPalettesLight())
                // Counts consecutive 8-byte entries whose first colour equals the starting one.
                while (i + run * 8 + 8 <= base + 0x4000 && u16(rom, i + run * 8) == first) run++
            if (run > bestRun) { bestRun = run; best = i }
            i += if (run > 1) run * 8 else 1
        }
        // The run must be longer than PAL_CAVE, the largest table index palette() uses, so every
        // index it selects lies inside the run.
        return if (bestRun > PAL_CAVE) best else null
    }

    private fun Int.findPalettesLight() =
        (this and 0x1F) >= 24 && ((this shr 5) and 0x1F) >= 24 && ((this shr 10) and 0x1F) >= 24


    /**
     * Header layout read here: tileset, height, width, block pointer at 3..4, connection mask at
     * 9, one 11-byte record per set mask bit from 10, then the object pointer.
     */
    private fun info(t: Tables, id: Int): Info? {
        if (id !in 0 until NUM_MAPS) return null
        return try {
            val b = t.rom
            val bank = u8(b, t.headerBanks + id)
            val header = u16(b, t.headerPtrs + id * 2)
            if (bank !in 1..127 || header !in 0x4000..0x7FFF) return null
            val h = off(bank, header)
            val tileset = u8(b, h)
            val height = u8(b, h + 1)
            val width = u8(b, h + 2)
            if (tileset >= t.tilesetCount || width !in 1..96 || height !in 1..96) return null
            val blocks = off(bank, u16(b, h + 3))
            // All width * height block bytes must lie inside the ROM.
            if (blocks + width * height > b.size) return null
            val mask = u8(b, h + 9) and 0xF
            val connections = ArrayList<Connection>()
            var c = h + 10
            // Mask bits 3..0 give directions 0..3; e.g. mask 0b1010 reads records for d=0 at h+10
            // and d=2 at h+21, leaving the object pointer at h+32.
            repeat(4) { d -> if (mask and (8 shr d) != 0) {
                // Signed byte at +8 for directions 0 and 1, +7 for 2 and 3; a byte of -6 gives
                // offset 3.
                val edge = b[c + (if (d < 2) 8 else 7)].toInt()
                connections.add(Connection(d, u8(b, c), -edge / 2))
                c += 11
            } }
            val ph = off(bank, u16(b, c))
            val entries = u8(b, ph + 1)
            // Warp records are 4 bytes each after a count at ph+1, with the destination in byte 3;
            // counts above 32 yield no warps.
            val warps = if (entries > 32) emptyList()
                else (0 until entries).map { u8(b, ph + 2 + it * 4 + 3) }.filter { it != LAST_MAP }
            val ent = entry(t, id)
            // Bit 7 of the tileset byte is masked off.
            Info(id, tileset and 0x7F, width, height, blocks, warps, ent.second, ent.first, connections)
        } catch (e: Throwable) { null }
    }

    /**
     * Returns (first byte, 16-bit value) of the matching record. Indoor records are 4 bytes, ended
     * by 0xFF, and each holds an upper bound. The first bound above id wins; e.g. bounds 40 then
     * 60 give id 45 the second record.
     */
    private fun entry(t: Tables, id: Int): Pair<Int, Int> {
        var a = if (id < FIRST_INDOOR_MAP) t.externalEntries + id * 3 else t.internalEntries
        if (id < FIRST_INDOOR_MAP) return u8(t.rom, a) to u16(t.rom, a + 1)
        while (a + 4 <= t.rom.size && u8(t.rom, a) != 0xFF) {
            if (id < u8(t.rom, a)) return u8(t.rom, a + 1) to u16(t.rom, a + 2)
            a += 4
        }
        return -1 to -1
    }

    /**
     * Only indoor ids are included; ids whose header fails to decode are left out.
     */
    private fun graph(t: Tables): Map<Int, Info> {
        t.graph?.let { return it }
        val build = (FIRST_INDOOR_MAP until NUM_MAPS)
            .mapNotNull { info(t, it) }
            .associateBy { it.id }
        t.graph = build
        return build
    }

    fun area(t: Tables, here: AreaMap.MapId): AreaMap.Area? {
        if (here.group != 0) return null
        if (here.num in DEPT_STORE) return null
        if (here.num < FIRST_INDOOR_MAP) return outdoor(t, here)

        val g = graph(t)
        g[here.num] ?: return null
        // Undirected links: a warp counts unless it targets its own map or the two maps differ in
        // both name and tileset.
        val adj = HashMap<Int, MutableSet<Int>>()
        for (m in g.values) for (w in m.warps) {
            val dest = g[w] ?: continue
            if (dest.id == m.id || (dest.name != m.name && dest.tileset != m.tileset)) continue
            adj.getOrPut(m.id) { HashSet() }.add(dest.id)
            adj.getOrPut(dest.id) { HashSet() }.add(m.id)
        }
        val start = g[here.num]!!
        val seen = LinkedHashMap<Int, Info>()
        val q = ArrayDeque<Int>().apply { add(start.id) }
        // Breadth-first walk from the current map, capped at MAX_MAPS maps; LinkedHashMap keeps
        // visiting order.
        while (q.isNotEmpty() && seen.size < MAX_MAPS) {
            val id = q.removeFirst()
            if (seen.containsKey(id)) continue
            seen[id] = g[id] ?: continue
            for (n in adj[id].orEmpty()) if (!seen.containsKey(n)) q.add(n)
        }
        // Each member is sized at twice its block dimensions, takes the start map's name and its
        // floor from FLOORS, or null.
        val members = seen.values.map { m ->
            AreaMap.MapInfo(AreaMap.MapId(0, m.id), 0, 0, m.width * 2, m.height * 2,
                start.name, 0, FLOORS[m.id], emptyList())
        }
        return AreaMap.Area(here, start.name, AreaMap.floors(members, here, SCREEN_W, SCREEN_H))
    }

    private fun outdoor(t: Tables, here: AreaMap.MapId): AreaMap.Area? {
        val m = info(t, here.num) ?: return null
        // Neighbour pieces carry no pixels here; they only widen the bounds.
        val layout = AreaMap.stitchBounds(m.width, m.height, neighbours(t, m, null), BAND_X, BAND_Y)
        return AreaMap.Area(here, m.name, listOf(
            AreaMap.Floor(here, layout.width * 2, layout.height * 2, null, "",
                SCREEN_W, SCREEN_H, -layout.left * 2, -layout.top * 2)
        ), true)
    }

    /**
     * Connections to the map itself or to undecodable maps are skipped; with null colors each
     * piece's pixel function returns null.
     */
    private fun neighbours(t: Tables, m: Info, colors: IntArray?): List<AreaMap.Piece> =
        m.connections.mapNotNull { conn ->
            val n = info(t, conn.map)?.takeIf { it.id != m.id } ?: return@mapNotNull null
            val (dx, dy) = AreaMap.connectionPlace(
                conn.edge, m.width, m.height, n.width, n.height, conn.offset)
            val pixels = colors?.let { blocks(t, n, it) }
            AreaMap.Piece(n.width, n.height, dx, dy) { x, y -> pixels?.invoke(x, y) }
        }

    fun render(t: Tables, id: AreaMap.MapId): RomArt.Image? {
        return try {
            if (id.group != 0) return null
            val m = info(t, id.num) ?: return null
            val colors = palette(t, m)
            val pixels = blocks(t, m, colors)
            if (id.num < FIRST_INDOOR_MAP) {
                val near = neighbours(t, m, colors)
                val layout = AreaMap.stitchBounds(m.width, m.height, near, BAND_X, BAND_Y)
                // Outdoor maps are drawn with their neighbours at 32 pixels per block.
                AreaMap.stitch(AreaMap.Piece(m.width, m.height, 0, 0, pixels), near, layout, 32)
            } else RomArt.Image(m.width * 32, m.height * 32).also { img ->
                for (y in 0 until m.height) for (x in 0 until m.width) {
                    val block = pixels(x, y)
                    for (py in 0 until 32)
                        // Copies one 32-pixel row; block (2,1) row 5 goes to image row 37 starting
                        // at column 64.
                        block.copyInto(img.argb, (y * 32 + py) * img.width + x * 32, py * 32, py * 32 + 32)
                }
            }
        } catch (e: Throwable) { null }
    }

    private fun blocks(t: Tables, m: Info, colors: IntArray): (Int, Int) -> IntArray {
        val b = t.rom
        val set = t.tilesets + m.tileset * 12
        // Blockset pointer at bytes 1..2 and tile pointer at 3..4, both resolved in the bank given
        // by byte 0.
        val blockset = off(u8(b, set), u16(b, set + 1))
        val tiles = off(u8(b, set), u16(b, set + 3))
        val done = HashMap<Int, IntArray>()
        // The returned function shares one decoded-block cache across all calls made through it.
        return { x, y -> blockPixels(done, b, blockset, tiles, colors, u8(b, m.blocks + y * m.width + x)) }
    }

    // Decodes a 4x4-tile block into 32x32 ARGB pixels from 2bpp tile graphics, caching by block id.
    private fun blockPixels(
        cache: HashMap<Int, IntArray>,
        b: ByteArray,
        blockset: Int,
        tiles: Int,
        colors: IntArray,
        block: Int
    ): IntArray = cache.getOrPut(block) {
        // 32 * 32 pixels, each block being 4x4 tiles of 8x8.
        val px = IntArray(1024)
        for (row in 0 until 4) for (col in 0 until 4) {
            val tile = u8(b, blockset + block * 16 + row * 4 + col)
            // Tile ids from 96 up and graphics past the ROM end are skipped, leaving those pixels
            // 0.
            if (tile >= 96) continue
            val gfx = tiles + tile * 16
            if (gfx + 16 > b.size) continue
            for (line in 0 until 8) {
                val lo = u8(b, gfx + line * 2)
                val hi = u8(b, gfx + line * 2 + 1)
                // Bit 7-x of the low and high bytes form the colour index; low 1 and high 0 gives
                // index 1.
                for (x in 0 until 8) {
                    val bit = 7 - x
                    px[(row * 8 + line) * 32 + col * 8 + x] =
                        colors[(((hi shr bit) and 1) shl 1) or ((lo shr bit) and 1)]
                }
            }
        }
        px
    }

    private fun palette(t: Tables, m: Info): IntArray {
        if (t.palettes < 0)
            // Four fixed grey shades from light to dark, used when no palette table was found.
            return intArrayOf(0xFFF8F8F8.toInt(), 0xFFA8A8A8.toInt(), 0xFF585858.toInt(), 0xFF101010.toInt())
        val table = when {
            m.tileset == CEMETERY -> PAL_GREYMON
            m.tileset == CAVERN -> PAL_CAVE
            m.id in CERULEAN_CAVE || m.id == BRUNOS_ROOM -> PAL_CAVE
            m.id == LORELEIS_ROOM -> PAL_ROUTE
            else -> townOf(t, m)?.let { 1 + it } ?: PAL_ROUTE
        }
        // Each table is 8 bytes: four little-endian 15-bit colours.
        val at = t.palettes + table * 8
        return IntArray(4) { c ->
            val raw = u16(t.rom, at + c * 2)
            (0xFF shl 24) or
                (paletteChannel(raw and 0x1F) shl 16) or
                (paletteChannel((raw shr 5) and 0x1F) shl 8) or
                paletteChannel((raw shr 10) and 0x1F)
        }
    }

    // Town whose outdoor map shares this map's name, otherwise the town on the same town-map cell.
    private fun townOf(t: Tables, m: Info): Int? {
        val entries = (0 until FIRST_INDOOR_MAP).map { entry(t, it) }
        val named = entries.indexOfFirst { it.second == m.name }
        // A name match at index NUM_CITY_MAPS or above returns null, with no cell fallback.
        if (named >= 0) return named.takeIf { it < NUM_CITY_MAPS }
        return (0 until NUM_CITY_MAPS).firstOrNull { entries[it].first == m.cell }
    }

    private fun u8(b: ByteArray, o: Int) = b[o].toInt() and 0xFF

    /**
     * Little-endian 16-bit read.
     */
    private fun u16(b: ByteArray, o: Int) = u8(b, o) or (u8(b, o + 1) shl 8)

    // Converts a banked address to a ROM file offset.
    private fun off(bank: Int, addr: Int) = if (addr >= 0x4000) addr - 0x4000 + bank * 0x4000 else addr

    /**
     * Widens a 5-bit channel to 8 bits: 31 gives 248 | 7 = 255, 24 gives 192 | 6 = 198.
     */
    private fun paletteChannel(v: Int) = (v shr 2) or (v shl 3)


    /**
     * Limit on maps collected into one indoor area.
     */
    private const val MAX_MAPS = 64
    private const val MAX_WARPS = 32
    private const val MAX_SIDE = 96
    private const val LORELEIS_ROOM = 245
    private const val BRUNOS_ROOM = 246
    /**
     * Tileset ids checked by palette().
     */
    private const val CAVERN = 17
    private const val CEMETERY = 15
    /**
     * Outdoor ids below this count as towns when choosing palettes.
     */
    private const val NUM_CITY_MAPS = 11
    private const val PAL_ROUTE = 0
    private const val PAL_GREYMON = 25
    private const val PAL_CAVE = 35
    private const val SCREEN_W = 10
    private const val SCREEN_H = 9
    /**
     * Band sizes passed to AreaMap.stitchBounds for outdoor layouts.
     */
    private const val BAND_X = 5
    private const val BAND_Y = 5

}
