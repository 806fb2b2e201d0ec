package com.garromex.app.companion.data

import kotlin.math.abs

/**
 * Map stitching: the maps connected to a start map, laid out at their world offsets by a BFS over map
 * headers, plus routing across the stitched grid. A connection treats the neighbour's origin as sitting at
 * the stated offset from ours; a connection whose neighbour isn't placed exactly there can't be walked across.
 */
object ScenicFly {

    data class MapId(val group: Int, val num: Int)

    data class Conn(val dir: Int, val offset: Int, val to: MapId)

    class Placed(
        val id: MapId, val x: Int, val y: Int, val w: Int, val h: Int,
        val conns: List<Conn>,
        // Per-cell flags for this map (row-major, w*h): true where the cell's block value has every bit
        // of the undefined mask set.
        val holes: BooleanArray = BooleanArray(w * h),
    ) {
        fun hole(lx: Int, ly: Int) = holes[ly * w + lx]
    }

    class World(val maps: List<Placed>) {
        private val index = maps.withIndex().associate { (i, m) -> m.id to i }
        fun placed(id: MapId): Placed? = index[id]?.let { maps[it] }

        /** A shortest walk across the stitched grid from (fx, fy) on [from] to (tx, ty) on [to], straightened
         *  into lines. Returns directions (1 south, 2 north, 3 west, 4 east), or null when either point is
         *  off its map, isn't owned by its map in the grid, or no route exists. */
        fun route(from: MapId, fx: Int, fy: Int, to: MapId, tx: Int, ty: Int): ByteArray? {
            val f = placed(from) ?: return null
            val t = placed(to) ?: return null
            if (fx !in 0 until f.w || fy !in 0 until f.h || tx !in 0 until t.w || ty !in 0 until t.h) return null
            val grid = Grid(maps)
            val s = grid.cell(f.x + fx, f.y + fy)
            val g = grid.cell(t.x + tx, t.y + ty)
            // A point covered by an earlier, overlapping map, or standing on a hole, belongs to no
            // route.
            if (s < 0 || g < 0 || grid.owner[s] != index[from] || grid.owner[g] != index[to]) return null
            val path = grid.shortest(s, g) ?: return null
            return grid.directions(grid.straighten(path))
        }
    }

    /** The stitched grid: each cell is owned by the index of the first map covering it, HOLE for that map's
     *  hole cells, -1 where no map lies. Edges record where each connection places its neighbour and whether
     *  the neighbour actually sits there -- the same test the layout uses. */
    private class Grid(val maps: List<Placed>) {
        val x0 = maps.minOf { it.x }
        val y0 = maps.minOf { it.y }
        val w = maps.maxOf { it.x + it.w } - x0
        val h = maps.maxOf { it.y + it.h } - y0
        val owner = IntArray(w * h) { -1 }
        private val edges: Array<ArrayList<Edge>>

        init {
            // The first map covering a cell keeps it. A hole still claims its cell, so a later
            // overlapping map can't fill it. HOLE is negative and so blocks like empty space.
            for ((i, m) in maps.withIndex()) for (yy in m.y until m.y + m.h) for (xx in m.x until m.x + m.w) {
                val c = (yy - y0) * w + (xx - x0)
                if (owner[c] < 0) owner[c] = if (m.hole(xx - m.x, yy - m.y)) HOLE else i
            }
            val idx = maps.withIndex().associate { (i, m) -> m.id to i }
            edges = Array(maps.size) { ArrayList() }
            for ((i, m) in maps.withIndex()) for (c in m.conns) {
                val j = idx[c.to] ?: continue
                val n = maps[j]
                val (px, py) = when (c.dir) {
                    // South puts the neighbour's top at our bottom; north puts its bottom at our
                    // top. For m.y=0, n.h=20, north gives py=-20.
                    1 -> m.x + c.offset to m.y + m.h; 2 -> m.x + c.offset to m.y - n.h
                    3 -> m.x - n.w to m.y + c.offset; else -> m.x + m.w to m.y + c.offset
                } // dirs: 1 south, 2 north, 3 west, 4 east
                edges[i].add(Edge(c.dir, j, px, py, n.x == px && n.y == py))
            }
        }

        private class Edge(val dir: Int, val to: Int, val x: Int, val y: Int, val placedThere: Boolean)

        fun cell(x: Int, y: Int): Int {
            val cx = x - x0; val cy = y - y0
            return if (cx in 0 until w && cy in 0 until h && owner[cy * w + cx] >= 0) cy * w + cx else -1
        }

        /** The cell one step from `c` in direction `d` (1 south, 2 north, 3 west, 4 east), or -1 if the step
         *  leaves the grid, lands on a hole or empty cell, or crosses into another map without an edge in
         *  that direction that covers the target cell, leads to that map and places it exactly there. */
        fun step(c: Int, d: Int): Int {
            val tx = c % w; val ty = c / w
            val t = when (d) {
                // Row and column bounds checks stop a west or east step from wrapping onto the
                // adjacent row.
                1 -> if (ty + 1 < h) c + w else -1; 2 -> if (ty > 0) c - w else -1
                3 -> if (tx > 0) c - 1 else -1; else -> if (tx + 1 < w) c + 1 else -1
            }
            if (t < 0 || owner[t] < 0) return -1
            val o = owner[c]; val n = owner[t]
            if (o == n) return t
            val gx = t % w + x0; val gy = t / w + y0
            // gx, gy are world coordinates. The edge must put the neighbour's rectangle over the
            // target cell at the connection's spot, not wherever that map actually sits.
            val e = edges[o].find { it.dir == d && gx in it.x until it.x + maps[it.to].w && gy in it.y until it.y + maps[it.to].h }
            // placedThere is false when the BFS reached the neighbour first by another route at a
            // different origin.
            return if (e != null && e.to == n && e.placedThere) t else -1
        }

        /** A* over [step] (unit cost, Manhattan heuristic); null when [goal] can't be reached. */
        fun shortest(start: Int, goal: Int): IntArray? {
            val gx = goal % w; val gy = goal / w
            val dist = IntArray(w * h) { Int.MAX_VALUE }
            val prev = IntArray(w * h) { -1 }
            // Keys pack the f score into the high 32 bits and the cell index into the low 32, so
            // comparing keys compares f first and then the index.
            val open = LongHeap() // (f shl 32) or index
            dist[start] = 0; open += start.toLong()
            while (open.isNotEmpty) {
                val c = (open.poll() and 0xffffffffL).toInt()
                if (c == goal) break
                for (d in 1..4) {
                    val t = step(c, d)
                    if (t < 0 || dist[c] + 1 >= dist[t]) continue
                    dist[t] = dist[c] + 1; prev[t] = c
                    open += (dist[t] + kotlin.math.abs(t % w - gx) + kotlin.math.abs(t / w - gy)).toLong() shl 32 or t.toLong()
                }
            }
            if (dist[goal] == Int.MAX_VALUE) return null
            var route = ArrayList<Int>(); var c = goal
            // prev[start] is -1, so the walk back stops at the start cell.
            while (c != -1) { route.add(c); c = prev[c] }
            return route.reversed().toIntArray()
        }

        /** A Bresenham-like staircase from a to b in which every move goes through [step]; null as soon as
         *  one move is blocked. */
        fun staircase(a: Int, b: Int): IntArray? {
            val dx = b % w - a % w; val dy = b / w - a / w
            val out = IntArray(abs(dx) + abs(dy) + 1)
            out[0] = a
            var c = a; var rx = 0; var ry = 0
            for (i in 1..abs(dx) + abs(dy)) {
                // Takes the x step while its fractional progress is no further ahead than y's, and
                // x wins ties. For dx=2, dy=1 the moves are east, south, east. Once rx reaches
                // |dx| the x ratio exceeds 1, so it can't overshoot.
                val d = if (abs(dx) > 0 && (abs(dy) == 0 || (rx + 0.5) / abs(dx) <= (ry + 0.5) / abs(dy)))
                    { rx++; if (dx > 0) 4 else 3 } else { ry++; if (dy > 0) 1 else 2 }
                c = step(c, d)
                if (c < 0) return null
                out[i] = c
            }
            return out
        }

        /** Thins a path into straight runs: from each point, jumps to the farthest later point that a
         *  [staircase] reaches (searching back 8 at a time while more than 64 points away), else to the
         *  next point. */
        fun straighten(path: IntArray): IntArray {
            if (path.size < 3) return path
            val out = ArrayList<Int>(); out.add(path[0])
            var i = 0
            while (i < path.size - 1) {
                var j = path.size - 1
                // Far targets are probed 8 at a time to save staircase calls, so the jump may land
                // up to 7 points short of the farthest reachable one.
                while (j > i + 1) { if (staircase(path[i], path[j]) != null) break; j -= if (j - i > 64) 8 else 1 }
                // The fallback single move came from shortest(), so step() already allowed it.
                val line = if (j > i + 1) staircase(path[i], path[j])!! else intArrayOf(path[i], path[i + 1])
                for (k in 1 until line.size) out.add(line[k])
                i = j
            }
            return out.toIntArray()
        }

        /**
         * Only valid for paths of adjacent cells; any difference other than w, -w or -1 is taken
         * as +1, east.
         */
        fun directions(path: IntArray): ByteArray = ByteArray(path.size - 1) {
            when (path[it + 1] - path[it]) { w -> 1; -w -> 2; -1 -> 3; else -> 4 }
        }
    }

    const val SOUTH = 1
    const val NORTH = 2
    const val WEST = 3
    const val EAST = 4
    const val MAX_STEPS = 4096
    private const val HOLE = -2
    private const val MAX_MAPS = 200
    private const val MAX_SIDE = 512
    private const val ROM_START = 0x08000000L
    private const val ROM_END = 0x0A000000L

    private fun u32(r: (Long, Int) -> ByteArray, a: Long): Long {
        // Little-endian: byte 0 is the least significant.
        val b = r(a, 4); var v = 0L; for (i in 0..3) v = v or ((b[i].toLong() and 0xff) shl (8 * i)); return v
    }

    /**
     * toInt keeps the low 32 bits as two's complement, so 0xFFFFFFFF reads as -1.
     */
    private fun s32(r: (Long, Int) -> ByteArray, a: Long) = u32(r, a).toInt()

    /** Header address of map [m]; null when [m] is outside the group tables or the pointer isn't in ROM. */
    private fun readHeader(fns: FlightFns, r: (Long, Int) -> ByteArray, m: MapId): Long? {
        if (m.group !in fns.mapGroupSizes.indices || m.num !in 0 until fns.mapGroupSizes[m.group]) return null
        // Group table entries are XORed with mapGroupsXor before use. Each group row holds 4-byte
        // header pointers.
        val row = (u32(r, fns.mapGroups + m.group * 4L) xor fns.mapGroupsXor) + m.num * 4L
        val h = u32(r, row)
        return h.takeIf { it in ROM_START until ROM_END }
    }

    /** BFS over map connections from [start], placing each map relative to the one that reached it.
     *  [allowed] (not applied to [start]) limits which maps are taken in; null allows all. Null when no map
     *  could be placed. */
    fun read(f: FlightFns, start: MapId, read: (Long, Int) -> ByteArray, allowed: ((MapId) -> Boolean)? = null): World? {
        // Group is the high byte and num the low byte, so 0x0103 is group 1, num 3.
        val forbidden: Set<MapId> = f.noFly.map { MapId(it shr 8, it and 0xff) }.toSet()
        val placed = mutableMapOf<MapId, Placed>()
        val queue = ArrayDeque<Triple<MapId, Int, Int>>()
        queue += Triple(start, 0, 0)
        // At MAX_MAPS placed, the loop stops with entries possibly still queued.
        while (queue.isNotEmpty() && placed.size < MAX_MAPS) {
            val (m, x, y) = queue.removeFirst()
            // The first placement wins, so a map queued again at another offset keeps its
            // BFS-first position.
            if (m in placed || m in forbidden || (m != start && allowed != null && !allowed(m))) continue
            val ptr = readHeader(f, read, m) ?: continue
            // Header: map data at +0, connections at +12. Map data: width at +0, height at +4, blocks at +12.
            val data = u32(read, ptr).takeIf { it in ROM_START until ROM_END } ?: continue
            val w = s32(read, data)
            val h = s32(read, data + 4)
            // Bounding each side caps the tile read below at 512*512*2 bytes.
            if (w !in 1..MAX_SIDE || h !in 1..MAX_SIDE) continue
            val conns = ArrayList<Conn>()
            val connsPtr = u32(read, ptr + 12)
            if (connsPtr in ROM_START until ROM_END) {
                val count = s32(read, connsPtr)
                val addr = u32(read, connsPtr + 4)
                if (count in 1..16 && addr in ROM_START until ROM_END) {
                    for (i in 0 until count) {
                        // 12-byte entry: direction at 0, s32 offset at 4, group at 8, num at 9
                        val b = read(i * 12L + addr, 12)
                        val dir = b[0].toInt() and 0xff
                        // The top byte is left unmasked so the offset sign-extends to a negative
                        // Int.
                        val off = (b[4].toInt() and 0xff) or ((b[5].toInt() and 0xff) shl 8) or
                            ((b[6].toInt() and 0xff) shl 16) or (b[7].toInt() shl 24)
                        if (dir in 1..4) conns.add(Conn(dir, off, MapId(b[8].toInt() and 0xff, b[9].toInt() and 0xff)))
                    }
                }
            }
            val holes = BooleanArray(w * h)
            val tiles = u32(read, data + 12)
            if (tiles in ROM_START until ROM_END) {
                val b = read(tiles, w * h * 2) // one u16 per cell
                // A zero mask field falls back to the default mask.
                val undef = if (f.mapGridUndefined != 0) f.mapGridUndefined else 0x3FF
                for (i in 0 until w * h) {
                    val v = (b[2 * i].toInt() and 0xFF) or ((b[2 * i + 1].toInt() and 0xFF) shl 8)
                    // Infix `and` binds tighter than `==`, so this is (v and undef) == undef.
                    holes[i] = v and undef == undef
                }
            }
            placed[m] = Placed(m, x, y, w, h, conns, holes)
            // The neighbour's own size is needed because north and west placements subtract it.
            // Neighbours with unreadable headers are never queued.
            for (c in conns) if (c.to !in placed && c.to !in forbidden && (allowed == null || allowed(c.to))) {
                val nh = readHeader(f, read, c.to) ?: continue
                val nd = u32(read, nh).takeIf { it in ROM_START until ROM_END } ?: continue
                val nw = s32(read, nd)
                val nhh = s32(read, nd + 4)
                val (nx, ny) = when (c.dir) {
                    1 -> x + c.offset to y + h
                    2 -> x + c.offset to y - nhh
                    3 -> x - nw to y + c.offset
                    else -> x + w to y + c.offset
                }
                queue += Triple(c.to, nx, ny)
            }
        }
        // An empty World can't exist: Grid's minOf would throw on no maps.
        return World(placed.values.toList()).takeIf { placed.isNotEmpty() }
    }

    /** The fly destination (map, x, y) for [mapsec]: from the spot table when there is one, else through a
     *  heal location id. Null when none is found. */
    fun destination(fly: FlyFns, f: FlightFns, mapsec: Int, read: (Long, Int) -> ByteArray): Triple<MapId, Int, Int>? {
        fly.spots?.let { st ->
            val b = read(st.addr, st.count * st.stride)
            for (i in 0 until st.count) {
                val o = i * st.stride
                // Spot entry: u16 mapsec at 0, num at 2, group at 3, u16 x at 4, u16 y at 6.
                if ((b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8) != mapsec) continue
                val x = (b[o + 4].toInt() and 0xff) or ((b[o + 5].toInt() and 0xff) shl 8)
                val y = (b[o + 6].toInt() and 0xff) or ((b[o + 7].toInt() and 0xff) shl 8)
                return Triple(MapId(b[o + 3].toInt() and 0xff, b[o + 2].toInt() and 0xff), x, y)
            }
            // With a spot table present, no match means no destination; the heal-location path is
            // not tried.
            return null
        }
        val slot = mapsec - fly.firstMapsec
        val hw = fly.healWarp
        val heal = if (hw != null && mapsec == hw.genderMapsec) {
            // The gender flag in save block 2 picks between the two heal locations.
            val sb2 = if (hw.saveBlock2Static) hw.saveBlock2Ptr else u32(read, hw.saveBlock2Ptr)
            // A null save block 2 pointer falls through to maleHeal.
            if (sb2 != 0L && (read(sb2 + 8, 1)[0].toInt() and 0x01) != 0) hw.femaleHeal else hw.maleHeal
        } else if (hw != null && mapsec in hw.special) {
            hw.special.getValue(mapsec)
        } else {
            if (slot !in 0 until fly.count) return null
            read(fly.destinations + slot * 3L, 3)[2].toInt() and 0xff
        }
        // Heal ids are 1-based and 0 means none, hence heal - 1 below.
        if (heal !in 1..f.healLocationCount) return null
        val b = read(f.healLocations + (heal - 1L) * f.healLocationSize, 6)
        // High bytes are unmasked, so x and y are signed 16-bit values.
        return Triple(MapId(b[0].toInt() and 0xff, b[1].toInt() and 0xff),
            (b[2].toInt() and 0xff) or (b[3].toInt() shl 8),
            (b[4].toInt() and 0xff) or (b[5].toInt() shl 8))
    }

    /** Where the player stands right now; null while the save block 1 pointer is 0. */
    fun here(f: FlightFns, read: (Long, Int) -> ByteArray): Triple<MapId, Int, Int>? {
        // When static, the field is the block address itself; otherwise it points to a word
        // holding it.
        val sb1 = if (f.saveBlockStatic) f.saveBlock1Ptr else u32(read, f.saveBlock1Ptr)
        if (sb1 == 0L) return null
        val st = read(sb1 + f.saveBlock1PosOff, 6)
        return Triple(MapId(st[4].toInt() and 0xff, st[5].toInt() and 0xff),
            (st[0].toInt() and 0xff) or (st[1].toInt() shl 8),
            (st[2].toInt() and 0xff) or (st[3].toInt() shl 8))
    }

}
