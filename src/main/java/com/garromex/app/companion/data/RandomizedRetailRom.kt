package com.garromex.app.companion.data

import kotlin.ranges.IntRange

/**
 * A pinned randomized retail revision: its identification (game code, revision,
 * minimum size, masked SHA-1) and the core-memory addresses of its data tables.
 */
class RandomizedRetailRom(
    val code: String,
    val rev: Int,
    val end: Int,
    val sha1: String,
    val retailSha1: String,
    val retailCrc: Int,
    val baseStats: Long,
    val battleMoves: Long,
    val typeChart: Long,
    val trades: Long,
    /** Packed hex ranges (see [Companion.maskRanges]) for the masked hash. */
    val mask: String,
    /** Packed hex ranges (see [Companion.maskRanges]) folded into the masked hash. */
    val fold: String,
    fieldItems: String,
    tradeRows: String,
    statics: String,
) {
    /**
     * The ranges are parsed lazily on first access, so a malformed hex field throws
     * NumberFormatException then, not at construction.
     */
    val ranges: List<IntRange> by lazy { maskRanges(mask) }

    val foldRanges: List<IntRange> by lazy { maskRanges(fold) }

    /** Field item id (hex) to its address: hex ROM offset plus 0x08000000. */
    val itemSites: Map<Int, Long> by lazy {
        val out = LinkedHashMap<Int, Long>()
        // A repeated id overwrites the earlier address but keeps its first insertion position.
        for ((id, v) in pairs(fieldItems)) out[id.toInt(16)] = 0x08000000L + v.toLong(16)
        out
    }

    /** Trade key to its (decimal) row in the trade table. */
    val tradeRowOf: Map<String, Int> by lazy {
        val out = LinkedHashMap<String, Int>()
        for ((k, v) in pairs(tradeRows)) out[k] = v.toInt()
        out
    }

    /** Static encounter id (hex) to its address: hex ROM offset plus 0x08000000. */
    val staticSites: Map<Int, Long> by lazy {
        val out = LinkedHashMap<Int, Long>()
        for ((dex, v) in pairs(statics)) out[dex.toInt(16)] = 0x08000000L + v.toLong(16)
        out
    }

    /**
     * Empty entries from doubled or trailing commas are dropped. An entry without ':' uses the
     * whole text as both key and value.
     */
    private fun pairs(s: String) = s.split(',').filter { it.isNotEmpty() }
        .map { it.substringBefore(':') to it.substringAfter(':') }

    companion object {
        /** Expand packed `offset:size[:count[:stride]],…` (hex) into sorted ranges. */
        fun maskRanges(s: String): List<IntRange> {
            val out = mutableListOf<IntRange>()
            for (e in s.split(',')) {
                if (e.isEmpty()) continue
                val p = e.split(':').map { it.toInt(16) }
                val count = p.getOrElse(2) { 1 }; val stride = p.getOrElse(3) { 0 }
                // For "100:10:3:20" this adds 0x100..0x10F, 0x120..0x12F and 0x140..0x14F.
                repeat(count) { i -> val o = p[0] + i * stride; out += o until o + p[1] }
            }
            out.sortBy { it.first }
            // coalesce overlapping and adjacent ranges
            val merged = ArrayList<IntRange>()
            for (r in out) {
                val last = merged.lastOrNull()
                // Touching ranges also merge, so 0..15 followed by 16..31 becomes 0..31.
                if (last == null || r.first > last.last + 1) merged += r
                else merged[merged.size - 1] = last.first..maxOf(last.last, r.last)
            }
            return merged
        }
    }
}
