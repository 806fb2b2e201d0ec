package com.garromex.app.companion.data

import kotlin.collections.LinkedHashMap
import kotlin.collections.HashMap
import kotlin.collections.HashSet

/** Holds the current PC-town region map and builds one from a picture and its named
 *  points. A new [model] is installed through [set], which bumps [version]. */
object PcTownMap {

    data class Point(val x: Int, val y: Int, val name: String, val poi: String?)

    /** A head text kept alongside [model]; [clear] resets both. */
    @Volatile var head: String? = null

    /** The current map model, or null until one is [set]. */
    @Volatile var model: RegionMapModel? = null
        private set
    @Volatile
    var version: Int = 0
        private set

    fun set(model: RegionMapModel?) { this.model = model; version++ }

    fun clear() { head = null; set(null) }

    /** The section id at a map point, or [PLAYER_ONLY] when no positive section is there. */
    fun sectionAt(model: RegionMapModel, x: Int, y: Int): Int =
        model.pick(0, x, y)?.mapsec?.takeIf { it > 0 } ?: PLAYER_ONLY

    /** Builds a single-layout model from [points], or null when no point is left or [tile]
     *  is not positive. Points whose index is in [hidden], with a negative coordinate or a
     *  blank name are dropped. Both model offsets are `centre - tile / 2`. */
    fun build(picture: String, tile: Int, centre: Int,
              points: List<Point>, hidden: Set<Int> = emptySet()): RegionMapModel? {
        // Indices in hidden refer to positions in points, not in the filtered list.
        val kept = points.filterIndexed { idx, p ->
            idx !in hidden && p.x >= 0 && p.y >= 0 && p.name.isNotBlank()
        }
        if (kept.isEmpty() || tile <= 0) return null
        // Names and pois share one id sequence in first-seen order, so a poi equal to a section
        // name reuses that id.
        val names = LinkedHashMap<String, Int>()          // section name → id (1-based)
        // The grid always starts at 0,0, so w and h reach the largest coordinates.
        val w = kept.maxOf { it.x } + 1
        val h = kept.maxOf { it.y } + 1
        // Two 16-bit grids: section names, and point-of-interest sections laid over them.
        // The second grid is only used when some point has a poi.
        val plain = ByteArray(w * h * 2) { 0xFF.toByte() }    // 0xFFFF = empty
        val mask = ByteArray(w * h * 2) { 0xFF.toByte() }
        var anyMask = false
        fun place(grid: ByteArray, xy: com.garromex.app.companion.data.PcTownMap.Point, id: Int) {
            // Example: w = 3 and point (1, 2) give offset (2*3 + 1)*2 = 14. The low byte goes
            // first, and only 16 bits of the id are kept.
            val off = (xy.y * w + xy.x) * 2
            grid[off] = (id and 0xFF).toByte(); grid[off + 1] = (id ushr 8).toByte()
        }
        for (x in kept) {
            // A later point on the same cell overwrites the earlier id.
            place(plain, x, names.getOrPut(x.name) { names.size + 1 })
            x.poi?.takeIf { it.isNotBlank() }?.let { place(mask, x, names.getOrPut(it) { names.size + 1 }); anyMask = true }
        }
        // The cells each section covers, by name or by poi.
        val ownPts = HashMap<String, MutableSet<Pair<Int, Int>>>()
        for (p in kept) {
            ownPts.getOrPut(p.name) { HashSet() }.add(p.x to p.y)
            p.poi?.takeIf { it.isNotBlank() }?.let { ownPts.getOrPut(it) { HashSet() }.add(p.x to p.y) }
        }
        // Every name in names got at least one cell above, so minOf never sees an empty set.
        val info = names.entries.associate { (name, id) ->
            val cells = ownPts[name].orEmpty()
            val x0 = cells.minOf { it.first }; val y0 = cells.minOf { it.second }
            // Example: cells (0,0), (1,0) and (0,1) span a 2 by 2 box but fill only 3 cells, so
            // the section gets no rectangle.
            val bw = cells.maxOf { it.first } - x0 + 1; val bh = cells.maxOf { it.second } - y0 + 1
            // A section only gets its rectangle when its cells fill the whole bounding box.
            id to (if (cells.size != bw * bh)
                com.garromex.app.companion.data.MapSecInfo(name, 0, 0, 0, 0, 0)
            else com.garromex.app.companion.data.MapSecInfo(name, 0, x0, y0, bw, bh))
        } + (PLAYER_ONLY to com.garromex.app.companion.data.MapSecInfo("", 0, 0, 0, 0, 0))
        val grids = if (anyMask) listOf(plain, mask) else listOf(plain)
        val layout = RegionLayout(0, 0, w, h, NONE, grids, 2)
        // Example: centre 8 and tile 16 give offsets of 0.
        return RegionMapModel(arrayOf(picture), info, listOf(layout), tile, centre - tile / 2,
            centre - tile / 2)
    }

    /** Synthetic section id for the player-only entry; [sectionAt] also returns it on a miss. */
    const val PLAYER_ONLY = 0xFFFE

    private const val NONE = 0xFFFF

}
