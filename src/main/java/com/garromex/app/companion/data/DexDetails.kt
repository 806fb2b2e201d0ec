package com.garromex.app.companion.data

private const val EVO_END = 65535
private const val MAX_FAMILY_LINKS = 24
/** The GBA machines: 50 TMs, then 8 HMs. */
private const val TM_COUNT = 50
private const val TMHM_COUNT = 58

/** Does this title have an evolutions table to read? */
fun hasEvolutions(t: PokedexTables): Boolean {
    // Gen 4 and cart-dex titles always report evolutions without checking any table.
    if (t.gen4 != null || t.cartDex) return true
    val evoLayout = t.evoLayout
    // An expansion evolutions offset of 0 counts as present; only a negative one means absent.
    return if (evoLayout != null) evoLayout.table != 0L || (t.expansion?.evolutionsOff ?: -1) >= 0
    else t.evolutions != 0L
}

/** Can a mon have a level-up moveset here? */
fun hasLearnsets(t: PokedexTables, g: GuideTables?): Boolean =
    t.gen4 != null || GbLearnsets.available(t) || t.cartDex || t.expansion?.levelUpOff?.let { it >= 0 } == true ||
        t.levelUpLearnsets != 0L || (g?.learnsets ?: 0L) != 0L

/** Wild-encounter areas render only when the wild headers table is known. */
fun hasCatchSpots(g: GuideTables?): Boolean = g != null && g.wildHeaders != 0L

/** What the dex pages read beyond the entry, kept for one ROM at a time. */
object DexDetails {
    // The evolution links of the last tables asked for; dropped when the ROM changes.
    @Volatile private var links: Pair<PokedexTables, Map<Int, List<EvoLink>>>? = null

    /**
     * Evolution links by the species they start from, as the DS page tables or the GBA evolution
     * table ([EvolutionSource], whose methods 1-15 are the DS ones) give them; empty when [t] has none.
     */
    fun evolutions(t: PokedexTables): Map<Int, List<EvoLink>> {
        links?.takeIf { it.first == t }?.let { return it.second }
        val read = t.gen4?.let { Gen4Dex.evolutions(it) }
            ?: EvolutionSource.table(t)?.withIndex()?.filter { it.value.isNotEmpty() }?.associate { (from, evos) ->
                from to evos.map { EvoLink(from, it.target, Gen4Dex.evoReqs(it.method, it.param)) }
            }
            ?: return emptyMap()
        links = t to read
        return read
    }

    /**
     * The evolution links of [species]' whole family, from its first stage on, each stage's links
     * before the next stage's (at most [MAX_FAMILY_LINKS]); null where the dex reads no evolutions.
     */
    fun family(t: PokedexTables, species: Int): List<EvoLink>? {
        val byFrom = evolutions(t).takeIf { it.isNotEmpty() } ?: return null
        val all = byFrom.values.flatten()
        var first = species
        repeat(MAX_FAMILY_LINKS) { all.firstOrNull { it.to == first }?.let { first = it.from } }
        val out = ArrayList<EvoLink>()
        val next = ArrayDeque(listOf(first))
        while (next.isNotEmpty() && out.size < MAX_FAMILY_LINKS) {
            byFrom[next.removeFirst()].orEmpty().filter { it !in out }.forEach { out += it; next += it.to }
        }
        return out.take(MAX_FAMILY_LINKS)
    }

    /** Drops what was read from the previous ROM. */
    fun romChanged() { links = null }

    /**
     * The level-up moves of [species] in the game's order, or null where the title has no
     * level-up list to read: the DS page tables, a Game Boy cart's own lists, else the GBA
     * learnsets read through [PokedexSource.reader] (an expansion species' own list, the dex
     * tables' packed table, or the guide's table in its encoding).
     */
    fun levelUp(t: PokedexTables, g: GuideTables?, species: Int): List<LevelMove>? {
        t.gen4?.let { return Gen4Dex.levelUp(it, species) }
        if (GbLearnsets.available(t)) return GbLearnsets.levelUp(t, species)
        val x = t.expansion
        if (x != null && x.levelUpOff >= 0) {
            // Expansion records: a u16 move, then a u16 level; a 0xFFFF move ends the list.
            val ptr = u32le(rom(t.speciesInfo + species.toLong() * x.stride + x.levelUpOff, 4), 0)
            return entries(ptr, 4, 64) { b, i -> u16le(b, i).takeIf { it != 0xFFFF }?.let { LevelMove(u16le(b, i + 2), it) } }
        }
        val guide = g?.takeIf { t.levelUpLearnsets == 0L && it.learnsets != 0L }
        val table = guide?.learnsets ?: t.levelUpLearnsets.takeIf { it != 0L } ?: return null
        val ptr = u32le(rom(table + species.toLong() * (guide?.learnsetStride ?: 4), 4), 0)
        return when {
            // A u16 move and a u16 level, 0xFFFF-terminated.
            guide?.learnsetPairs == true ->
                entries(ptr, 4, 64) { b, i -> u16le(b, i).takeIf { it != 0xFFFF }?.let { LevelMove(u16le(b, i + 2), it) } }
            // A u16 move and a u8 level, 0xFF-terminated.
            guide?.learnsetCfru == true ->
                entries(ptr, 3, 64) { b, i -> (b[i + 2].toInt() and 0xFF).takeIf { it != 0xFF }?.let { LevelMove(it, u16le(b, i)) } }
            // Packed: the level in the top 7 bits, the move in the low 9; 0xFFFF ends the list.
            else -> entries(ptr, 2, 64) { b, i -> u16le(b, i).takeIf { it != 0xFFFF }?.let { LevelMove(it ushr 9, it and 0x1FF) } }
        }
    }

    /**
     * The machine (TM and HM) moves of [species], or null where the title has no machine list to
     * read: the DS page tables, a Game Boy cart's own lists, else the GBA learnset bits (8 bytes a
     * species, bit n for machine n) over the machines' moves at [PokedexTables.tmhmMoves].
     */
    fun teachable(t: PokedexTables, g: GuideTables?, species: Int): List<TeachMove>? {
        t.gen4?.let { return Gen4Dex.machines(it, species) }
        if (GbLearnsets.available(t)) return GbLearnsets.machines(t, species)
        if (t.tmhmLearnsets == 0L || t.tmhmMoves == 0L) return null
        val bits = rom(t.tmhmLearnsets + species * 8L, 8)
        val moves = rom(t.tmhmMoves, TMHM_COUNT * 2)
        return (0 until TMHM_COUNT).filter { (bits[it / 8].toInt() shr (it % 8)) and 1 != 0 }.map {
            val label = if (it < TM_COUNT) "TM" + (it + 1).toString().padStart(2, '0') else "HM" + (it - TM_COUNT + 1).toString().padStart(2, '0')
            TeachMove(label, u16le(moves, it * 2))
        }
    }

    /** Whether [t] locates the machine lists that [teachable] reads. */
    fun hasTeachable(t: PokedexTables): Boolean =
        t.gen4 != null || GbLearnsets.available(t) || (t.tmhmLearnsets != 0L && t.tmhmMoves != 0L)

    /** The moves of the GBA machines, TM01-TM50 then HM01-HM08, at [PokedexTables.tmhmMoves]; null where it is not given. */
    fun tmhmMoves(t: PokedexTables): List<Int>? {
        if (t.tmhmMoves == 0L) return null
        val moves = rom(t.tmhmMoves, TMHM_COUNT * 2)
        return List(TMHM_COUNT) { u16le(moves, it * 2) }
    }

    /** Up to [max] records of [size] bytes at [ptr], until [read] gives null; null when [ptr] is no ROM address. */
    private fun entries(ptr: Long, size: Int, max: Int, read: (ByteArray, Int) -> LevelMove?): List<LevelMove>? {
        if (!Gfx.inRom(ptr)) return null
        val b = rom(ptr, size * max)
        return (0 until max).asSequence().map { read(b, it * size) }.takeWhile { it != null }.filterNotNull().toList()
    }

    private fun rom(addr: Long, n: Int): ByteArray = PokedexSource.reader.readCoreMemory(addr, n)
}
