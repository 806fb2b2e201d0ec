/*
 * Finds where a ROM keeps a table of names indexed by number, starting from names a RomNames scan
 * already located. present lists the known names in index order, and the first eight become
 * anchors. locate votes for a base and stride that would put pairs of anchors at their indices,
 * first from string offsets and, if that yields nothing, from the pointer locations pointersTo
 * collected for those offsets. The top candidates are checked against up to 32 names spread over
 * the list, and a candidate is returned only if at least AGREES_MIN of them read back.
 */
package com.garromex.app.companion.data

object RomNameTables {

    // Strides considered for a table entry lie in 4..MAX_STRIDE bytes.
    private const val MAX_STRIDE = 1024

    // The anchors are the earliest present names by index. `have` is
    // sampled across the whole list so candidates are judged against names
    // in every region, not just the low indices.
    private const val ANCHORS = 8
    private const val SAMPLE = 32

    // Fraction of the sampled names a candidate must read back to be accepted.
    const val AGREES_MIN = 0.8

    /** Known names in index order. */
    fun present(names: RomNames, entries: Map<Int, String>): List<Pair<Int, String>> =
        entries
            .filter { (_, name) -> names.holds(name) }
            .entries
            .sortedBy { it.key }
            .map { it.key to it.value }

    /** Every string offset of an anchor's name — the candidate bases. */
    fun anchorOffsets(names: RomNames, present: List<Pair<Int, String>>): Set<Int> {
        val offsets = HashSet<Int>()
        // Each name holds at most eight offsets, so the set holds at most 64 offsets, which become
        // the targets for pointersTo.
        for ((_, name) in present.take(ANCHORS)) offsets += names.at(name).asList()
        return offsets
    }

    /**
     * Every word-aligned location holding a 32-bit pointer to [targets],
     * at most 16 per target, found in one streamed pass.
     */
    fun pointersTo(
        reader: MemoryReader,
        size: Long,
        targets: Set<Int>,
    ): Map<Int, IntArray> {
        if (targets.isEmpty()) return emptyMap()
        val result = HashMap<Int, IntArray>()
        val chunk = 1 shl 20
        var base = 0L
        while (base < size) {
            // Rounds the chunk down to a multiple of four. Chunks start at multiples of 1 MiB, so
            // no aligned word straddles two reads, and a trailing 1 to 3 bytes is never scanned.
            val n = minOf(chunk.toLong(), size - base).toInt() and 3.inv()
            if (n == 0) break
            val d = reader.readCoreMemory(0x0800_0000L + base, n)
            var j = 0
            while (j < n) {
                val hi = d[j + 3].toInt() and 0xFF
                // Only words whose top byte is 0x08 or 0x09 are taken, and subtracting 0x0800_0000
                // turns them into ROM offsets. For example, bytes 10 32 54 09 give offset
                // 0x1543210.
                if (hi == 0x08 || hi == 0x09) {
                    val target = (d[j].toInt() and 0xFF) or ((d[j + 1].toInt() and 0xFF) shl 8) or
                        ((d[j + 2].toInt() and 0xFF) shl 16) or ((hi - 0x08) shl 24)
                    if (target in targets) {
                        val list = result[target]
                        // Each hit copies the array one slot longer, and hits past the sixteenth
                        // are dropped.
                        if (list == null || list.size < 16) result[target] = (list ?: IntArray(0)) + (base + j).toInt()
                    }
                }
                j += 4
            }
            base += n
        }
        return result
    }

    /**
     * Discovery from the index side. For each anchor pair, votes for the
     * (base, stride) both names can satisfy — through their string offsets,
     * or else through every pointer that reaches them — and keeps the
     * candidate that reads back best across the sampled names.
     */
    fun locate(
        reader: MemoryReader,
        names: RomNames,
        size: Long,
        present: List<Pair<Int, String>>,
        pointers: Map<Int, IntArray>? = null,
    ): RomNameTable? {
        // Fewer than six known names give no result.
        if (present.size < 6) return null
        val anchors = present.take(ANCHORS)
        // Picks the evenly spaced positions (size-1)*k/31 for k in 0..31, so both ends are
        // included; with 101 names that is positions 0, 3, 6 and so on up to 100.
        val have = if (present.size <= SAMPLE) present
                   else List(SAMPLE) { present[(present.size - 1) * it / (SAMPLE - 1)] }

        // String offsets first; pointer locations only when those yield nothing.
        best(anchors, have, reader, names, size, { names.at(it) }, viaPointers = false)?.let { return it }
        if (pointers == null) return null
        return best(anchors, have, reader, names, size,
            { key -> names.at(key).flatMap { pointers[it]?.toList().orEmpty() }.toIntArray() },
            viaPointers = true)
    }

    private fun best(
        anchors: List<Pair<Int, String>>,
        have: List<Pair<Int, String>>,
        reader: MemoryReader,
        names: RomNames,
        size: Long,
        locations: (String) -> IntArray,
        viaPointers: Boolean,
    ): RomNameTable? {
        val votes = HashMap<Long, Int>()
        for (p in anchors.indices) {
            for (q in p + 1 until anchors.size) {
                val (ip, np) = anchors[p]
                val (iq, nq) = anchors[q]
                // Anchors are sorted by index and keys are distinct, so di is always positive.
                val di = iq - ip
                for (a in locations(np)) for (b in locations(nq)) {
                    val diff = b - a
                    // For example, anchors 1 and 3 at offsets 1100 and 1124 give diff 24, stride
                    // 12 and base 1088.
                    if (diff <= 0 || diff % di != 0) continue
                    val stride = diff / di
                    if (stride !in 4..MAX_STRIDE) continue
                    val base = a - ip.toLong() * stride
                    if (base < 0) continue
                    // Packs base and stride into one key. The stride never exceeds MAX_STRIDE, so
                    // key / 1025 and key % 1025 recover them.
                    val key = base * (MAX_STRIDE + 1) + stride
                    votes[key] = (votes[key] ?: 0) + 1
                }
            }
        }
        // Candidates need at least two agreeing anchor pairs; the three best
        // are read back against the sample.
        return votes.entries.filter { it.value >= 2 }
            .sortedByDescending { it.value }.take(3)
            .map { (key, _) ->
                val t = RomNameTable(key / (MAX_STRIDE + 1), (key % (MAX_STRIDE + 1)).toInt(), viaPointers)
                // agrees becomes the fraction of the sample for which this candidate's reads check
                // passes.
                val agreed = have.count { (i, name) -> t.reads(reader, names, i, name, size) }
                RomNameTable(t.base, t.stride, viaPointers, agreed.toDouble() / have.size)
            }
            .maxByOrNull { it.agrees }
            ?.takeIf { it.agrees >= AGREES_MIN }
    }
}
