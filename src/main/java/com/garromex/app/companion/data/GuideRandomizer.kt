package com.garromex.app.companion.data

/**
 * When the Pokemon Wishes guide is active, wild encounter lists are remapped to the seed's
 * randomised species; slots that end up with the same species are merged.
 */
object GuideRandomizer {
    /** Seed active for the running guide, or null when not Pokemon Wishes. */
    @Volatile var wildSeed: Long? = null
        private set

    /** Recompute the active seed from the current guide and save progress. */
    fun update(t: GuideTables?, p: SaveProgress) {
        wildSeed = if (t?.guide == GuideId.WISHES) WishesRandomizer.wildSeed(p) else null
    }

    /** A different ROM was loaded: drop the seed and cached species view. */
    fun romChanged() { wildSeed = null; view = null }

    /** Remap every species in [e] under the active seed (one-species slot collisions merge). */
    fun wild(e: MapEncounters): MapEncounters {
        // Without a seed or readable table, encounters return unchanged.
        val seed = wildSeed ?: return e
        val info = speciesInfo() ?: return e
        // Slots remapped to one species merge: levels widen to cover all, percents add, so totals
        // hold; 20% and 10% slots becoming one species give 30%.
        fun List<EncounterSlot>.swap(): List<EncounterSlot> =
            map { it.copy(species = WishesRandomizer.species(it.species, seed, info)) }
                .groupBy { it.species }
                .map { (sp, g) -> EncounterSlot(sp, g.minOf { it.minLevel }, g.maxOf { it.maxLevel }, g.sumOf { it.percent }) }
                .sortedByDescending { it.percent }
        return e.copy(
            grass = e.grass.swap(), water = e.water.swap(), rockSmash = e.rockSmash.swap(),
            oldRod = e.oldRod.swap(), goodRod = e.goodRod.swap(), superRod = e.superRod.swap(), dive = e.dive.swap(),
        )
    }

    @Volatile private var view: Pair<Long, SpeciesInfoView>? = null

    /** Lazily read the live species info table in 512-byte chunks, cached by its address. */
    private fun speciesInfo(): SpeciesInfoView? {
        val g = POKEDEX_WISHES
        val cached = view
        // Keyed by table address, so a moved table is reread.
        if (cached != null && cached.first == g.speciesInfo) return cached.second
        val v = runCatching {
            SpeciesInfoView.read(g.speciesInfo, g.speciesCount, 260) { ea, n ->
                val out = ByteArray(n)
                var off = 0
                while (off < n) {
                    // Each read is capped at 512 bytes; n = 1300 reads 512, 512, then 276.
                    val c = minOf(512, n - off)
                    PokedexSource.reader.readCoreMemory(ea + off, c).copyInto(out, off, 0, c)
                    off += c
                }
                out
            }
        }.getOrNull()
        // Failed reads are not cached, so the next call retries.
        if (v != null) view = g.speciesInfo to v
        return v
    }
}
