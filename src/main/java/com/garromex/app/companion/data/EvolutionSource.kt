package com.garromex.app.companion.data

/**
 * The vanilla Gen 3 evolution table: per species, up to five 8-byte records
 * (u16 method, u16 param, u16 target, u16 pad), read from `tables.evolutions`.
 * The result is only trusted if species 1 evolves to species 2 by level 16,
 * unless the species tables are randomized.
 */
internal object EvolutionSource {
    private const val REC = 8
    private const val MAX_EVO = 5

    // Cleared on new ROM via [romChanged].
    @Volatile private var cached: Pair<PokedexTables, List<List<Evolution>>>? = null
    internal fun cached(t: PokedexTables): List<List<Evolution>>? = cached?.takeIf { it.first == t }?.second
    fun romChanged() { cached = null }

    /** Every species' evolution list; null = table unmapped, unreadable or implausible. */
    fun table(t: PokedexTables): List<List<Evolution>>? {
        if (t.evolutions == 0L) return null
        cached(t)?.let { return it }
        // A failed read is logged and returns null; nulls are never cached, so the next call reads
        // the table again.
        return runCatching { read(t) }
            .onFailure { Logs.w("evolution table failed", it) }
            .getOrNull()
            ?.also { cached = t to it }
    }

    private fun read(t: PokedexTables): List<List<Evolution>>? {
        // Five 8-byte slots per species, so 500 species need 20000 bytes.
        val bytes = ByteArray(t.speciesCount * MAX_EVO * REC)
        var o = 0
        while (o < bytes.size) {
            // Reads at most 4096 bytes per call; 20000 bytes take four full chunks and one of
            // 3616.
            val n = minOf(4096, bytes.size - o)
            PokedexSource.reader.readCoreMemory(t.evolutions + o, n).copyInto(bytes, o)
            o += n
        }
        val all = (0 until t.speciesCount).map { s ->
            (0 until MAX_EVO).mapNotNull { i ->
                val r = (s * MAX_EVO + i) * REC
                val method = u16le(bytes, r)
                val target = u16le(bytes, r + 4)
                // Empty or out-of-range slots are dropped, so a species may have fewer than five
                // entries or none.
                if (method in 1..15 && target in 1 until t.speciesCount) {
                    Evolution(method, u16le(bytes, r + 2), target)
                } else null
            }
        }
        // Species 1's first evolution must be level 16 into species 2, unless
        // the species tables are randomized.
        val plausible = speciesTablesRandomized ||
            (all.getOrNull(1)?.firstOrNull() == Evolution(4, 16, 2))
        return all.takeIf { plausible }
    }
}
