package com.garromex.app.companion.data

/**
 * Finds the addresses of engine globals in a ROM from its own code.
 *
 * A `LDR rN,[PC,#imm]` fetches a 32-bit word from the literal pool, and that word is often the address of a
 * global. Each such load is identified by a hash of the instructions around it; where the hash is a known
 * site of a global and the word is a RAM address, the load votes for that address. A global is reported only
 * when its top address has a clear majority of the votes cast for it.
 *
 * [find] takes the ROM as a paging [read], not as bytes, so only one page plus the vote tables is held at a
 * time.
 */
object EngineSites {

    /** A recovered global: its [address], the [votes] for that address and the votes cast in all ([of]). */
    class Found(val address: Long, val votes: Int, val of: Int)

    private const val BLOCK = 256 * 1024
    private const val MULT = 1_000_003

    /** Bytes read before a page, so the window around a load near the page start is complete. */
    private const val LEAD = 10

    /** Bytes read past a page, for the literal words and windows of loads near its end. */
    private const val TAIL = 1040

    /** Each site hash, stored as 8 hex digits, to the index of its global in [ENGINE_SITES]. */
    private val table: HashMap<Int, Int> by lazy {
        val map = HashMap<Int, Int>(32768)
        for ((idx, site) in ENGINE_SITES.withIndex()) {
            for (words in site.second) for (k in 0 until words.length / 8) {
                // Parsed as Long, then narrowed, so digests of 0x80000000 and up equal the wrapped
                // Int the hash produces. A digest listed under two globals maps to the later one.
                map[words.substring(k * 8, k * 8 + 8).toLong(16).toInt()] = idx
            }
        }
        map
    }

    /** The global names this recovers. */
    val globals: List<String> get() = ENGINE_SITES.map { it.first }

    /**
     * Reads the ROM a page at a time through [read] and returns each global that has a clear majority, keyed
     * by global name.
     */
    fun find(size: Long, read: (offset: Int, length: Int) -> ByteArray?): Map<String, Found> {
        val votes = ENGINE_SITES.map { HashMap<Int, Int>() }
        // At most 32 MiB are scanned, rounded down to a multiple of 4. For example, a size of
        // 0x1000003 scans 0x1000000 bytes.
        val end = minOf(size, 0x200_0000L).toInt() and 3.inv()

        var page = 0
        while (page < end) {
            val from = maxOf(0, page - LEAD)
            val to = minOf(page + BLOCK, end)
            // A null read ends the scan, and the votes from earlier pages still decide.
            val bytes = read(from, minOf(end, page + BLOCK + TAIL) - from) ?: break
            // Only loads from page up to `to` are checked, so each is counted once. The LEAD bytes
            // only complete its window.
            scan(bytes, from, page, to, votes)
            page += BLOCK
        }

        val out = LinkedHashMap<String, Found>()
        for ((k, site) in ENGINE_SITES.withIndex()) {
            val name = site.first
            val top = votes[k].maxByOrNull { it.value } ?: continue
            // For example, 5 of 6 votes passes (5 ≥ 4.8), but 4 of 6 does not.
            val of = votes[k].values.sum()
            // At least two votes, and at least 80% of all votes cast for this global.
            if (top.value >= 2 && top.value >= of * 0.8) {
                // Votes are keyed by the signed Int, and masking restores the unsigned address.
                out[name] = Found(top.key.toLong() and 0xFFFFFFFFL, top.value, of)
            }
        }
        return out
    }

    private fun addressAt(b: ByteArray, base: Int, i: Int): Int =
        (b[i - base].toInt() and 0xFF) or ((b[i + 1 - base].toInt() and 0xFF) shl 8) or
            ((b[i + 2 - base].toInt() and 0xFF) shl 16) or ((b[i + 3 - base].toInt() and 0xFF) shl 24)

    private fun halfAt(b: ByteArray, base: Int, i: Int): Int =
        (b[i - base].toInt() and 0xFF) or ((b[i + 1 - base].toInt() and 0xFF) shl 8)

    /**
     * Scans a block for PC-relative loads of RAM addresses, hashes the window of instructions around each,
     * and adds a vote for the loaded address to the global whose site the hash matches.
     */
    private fun scan(b: ByteArray, base: Int, from: Int, to: Int, votes: List<HashMap<Int, Int>>) {
        var i = from
        while (i < to) {
            val ins = halfAt(b, base, i)
            if (ins and 0xF800 == 0x4800) {
                // Thumb LDR literal: the base is the load's address plus 4, rounded down to 4,
                // plus imm8 × 4. For example, 0x4803 at i = 0x102 reads from 0x104 + 12 = 0x110.
                val loc = (i + 4 and 3.inv()) + (ins and 0xFF) * 4
                // The literal word and the whole window must lie inside the bytes read.
                if (loc + 4 <= base + b.size && i >= 10 + base && i + 14 <= base + b.size) {
                    val addr = addressAt(b, base, loc)
                    if (addr.isRam()) {
                        // Hash of the twelve halfwords around the load, each mixed with its position.
                        var sum = 0
                        for (k in -5..6) {
                            val o = i + 2 * k
                            var op = halfAt(b, base, o)
                            op = when (op and 0xF800) {
                                0x4800 -> op and 0xFF00 // a load's literal offset moves between builds
                                0xF000, 0xF800 -> op and 0xF800 // a BL half keeps only its opcode, not its target
                                else -> op // any other instruction hashes as it is
                            }
                            sum = sum * MULT + op + k + 0x11
                        }
                        table[sum]?.let { idx -> votes[idx][addr] = (votes[idx][addr] ?: 0) + 1 }
                    }
                }
            }
            i += 2
        }
    }

    /** Only EWRAM or IWRAM addresses get a vote. */
    private fun Int.isRam(): Boolean =
        (toLong() and 0xFFFFFFFFL).let { it in 0x02000000L until 0x02040000L || it in 0x03000000L until 0x03008000L }
}
