package com.garromex.app.companion.data

/** Platinum's Dex bundle, shipped at [POKEDEX_PLATINUM]. */
val GEN4_DEX_PLATINUM = Gen4DexTables(
    pages = "nds/platinum/dex.tsv",
    fronts = "nds/platinum/front",
    tmMoves = tmMovesPlatinum,
)

/** HeartGold's Dex bundle, shipped at [POKEDEX_HEARTGOLD]. */
val GEN4_DEX_HEARTGOLD = Gen4DexTables(
    pages = "nds/heartgold/dex.tsv",
    fronts = "nds/heartgold/front",
    tmMoves = tmMovesHeartGold,
)

/** Platinum's Dex tables: 493 national species over the 210-entry Sinnoh Dex. */
val POKEDEX_PLATINUM = PokedexTables(
    0L, 0L, 0L, 0L, 0L, 0L, 0L, 0, 0,
    speciesWord = "Pok\u00e9mon",
    slotCount = 494,
    nationalCount = 493,
    regionalCount = 210,
    regionName = "SINNOH",
    gen4 = GEN4_DEX_PLATINUM,
)

/** Renegade Platinum's Dex bundle, shipped at [POKEDEX_RENEGADE]. */
val GEN4_DEX_RENEGADE = Gen4DexTables(
    pages = "nds/renegade/dex.tsv",
    fronts = "nds/renegade/front",
    tmMoves = intArrayOf(),
    // the machine → move-id table read off this cart's own data; empty until it is available
    machineMoves = { RenegadePlatinum.data?.machines ?: intArrayOf() },
)

/** Renegade Platinum's Dex tables: Platinum's, over the Renegade bundle. */
val POKEDEX_RENEGADE = POKEDEX_PLATINUM.copy(gen4 = GEN4_DEX_RENEGADE)

/** HeartGold's Dex tables: 493 national species over the 256-entry Johto Dex. */
val POKEDEX_HEARTGOLD = PokedexTables(
    0L, 0L, 0L, 0L, 0L, 0L, 0L, 0, 0,
    speciesWord = "Pok\u00e9mon",
    slotCount = 494,
    nationalCount = 493,
    regionalCount = 256,
    regionName = "JOHTO",
    gen4 = GEN4_DEX_HEARTGOLD,
)

/** Origin's Dex bundle, shipped at [POKEDEX_ORIGIN]. */
val GEN4_DEX_ORIGIN = Gen4DexTables(
    pages = "nds/originhg/dex.tsv",
    fronts = "nds/originhg/front",
    tmMoves = intArrayOf(),  // unused — `machineMoves` always answers origin
    tmCount = 130,
    lastSpecies = 1025,
    origin = true,
    machineMoves = { OriginHeartGold.data?.machines?.let { OriginHeartGold.dexMachines(it) } ?: intArrayOf() },
)

/** Origin's Dex tables: HeartGold's, widened to 1025 national species, with no regional name. */
val POKEDEX_ORIGIN = POKEDEX_HEARTGOLD.copy(
    slotCount = 1026,
    nationalCount = 1025,
    regionalCount = 1025,
    regionName = null,
    gen4 = GEN4_DEX_ORIGIN,
)

/** Heartfelt Gold's Dex bundle, shipped at [POKEDEX_HEARTFELT] — species slots map to and from
 *  national numbers through [HeartfeltGold]. */
val GEN4_DEX_HEARTFELT = Gen4DexTables(
    pages = "nds/heartfelt/dex.tsv",
    fronts = "nds/heartfelt/front",
    tmMoves = intArrayOf(),
    tmCount = 0,
    lastSpecies = 1025,
    heartfelt = true,
    speciesOf = HeartfeltGold::speciesOf,
    dexOf = HeartfeltGold::nationalOf,
)

/** Heartfelt Gold's Dex tables: HeartGold's, over 1076 slots and 1025 national species. */
val POKEDEX_HEARTFELT = POKEDEX_HEARTGOLD.copy(
    slotCount = 1076,
    nationalCount = 1025,
    gen4 = GEN4_DEX_HEARTFELT,
)

/** Whether [this] dexes a cart-generation Pokémon — a Game Boy species or a Gen IV cart species. */
val PokedexTables.cartDex: Boolean get() = gameBoy || gen4 != null

/** Reads the Pokédex off a Gen IV cart from the save block [body] indexes, per [cfg]'s offsets.
 *  Mirror of [readGen3PokedexState]; null on a failed read. */
fun readGen4PokedexState(r: MemoryReader, cfg: Gen4Config, body: Long): PokedexState? {
    val dexOff = cfg.pokedexOff ?: return null
    val tables = cfg.pokedexTables ?: return null
    val nb = cfg.dexFlagBytes
    // By default the seen flags sit right after the 4-byte magic word and the nb caught bytes.
    val seenOff = cfg.dexSeenOff ?: (4 + nb)
    // The read covers the caught and seen flag blocks and at least 832 bytes. For example, nb = 64
    // gives max(340, 132, 832) = 832. cfg.nationalDexOff must fall below this length, or the read
    // at the end throws.
    val len = maxOf(nb * 4 + 84, maxOf(seenOff + nb, 832))
    val block = r.readCoreMemory(body + dexOff, len)
    // A short read means the memory isn't there; returning null avoids indexing past the end.
    if (block.size < len) return null
    // Little-endian word from the first four bytes; masking with 0xFF stops negative bytes from
    // sign-extending.
    val magic = (block[0].toLong() and 0xFF) or
            ((block[1].toLong() and 0xFF) shl 8) or
            ((block[2].toLong() and 0xFF) shl 16) or
            ((block[3].toLong() and 0xFF) shl 24)
    if (magic != 0xBEEFCAFEL) return null  // misaligned read — no Pokédex here
    val seen = (1..tables.nationalCount)
        .filter { n -> dexBit(tables, nb, block, seenOff, n) }
        .toSet()
    // the caught flags follow the magic word; only seen species count as caught
    val caught = (1..tables.nationalCount)
        .filter { n -> dexBit(tables, nb, block, 4, n) && n in seen }
        .toSet()
    // When nationalDexAlways is set, the flag byte is never read.
    return PokedexState(tables, seen, caught, cfg.nationalDexAlways || block[cfg.nationalDexOff] != 0.toByte())
}

/** Whether [national]'s flag is set in the [nb]-byte flag block at [off], after mapping it to the
 *  cart's species slot. */
private fun dexBit(tables: PokedexTables, nb: Int, block: ByteArray, off: Int, national: Int): Boolean {
    // Carts with no Gen IV tables read national numbers as their own slots.
    val species = tables.gen4?.species(national) ?: national
    val idx = species - 1
    val byte = off + idx / 8
    // species > 0 is checked first, so a slot of 0 or less never indexes the block. Slots past nb
    // * 8 read as unset. For example, species 9 gives idx 8, which is byte off + 1, bit 0.
    return species > 0 && byte < off + nb && (block[byte].toInt() shr (idx % 8)) and 1 != 0
}
