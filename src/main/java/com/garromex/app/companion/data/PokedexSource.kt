/*
 * Reads Pokédex data (entries, sprites, footprints, base stats, growth rates, ability names and
 * national/species/regional number tables) out of ROM memory through the swappable reader, and
 * caches each result for the PokedexTables it was read with. Each method that fills a per-tables
 * cache calls sync first, which empties those caches whenever the tables differ from cachedFor.
 * Tables with gen1, gen2 or gen4 parts hand most work to Gen1Dex, Gen2Dex and Gen4Dex. Other
 * tables are decoded here from raw records fetched by rd. The cached* functions look only at
 * caches for non-cart tables, and romChanged forces the next sync to start over.
 */
package com.garromex.app.companion.data

import com.garromex.app.companion.data.RomArt.Image

object PokedexSource {
    /**
     * rd goes through whatever this holds at the moment of each chunk read.
     */
    @Volatile var reader: MemoryReader = InProcessReader

    /**
     * Only guards the compare-and-clear in sync and the reset in romChanged; the maps are read and
     * written outside it.
     */
    private val lock = Any()
    /**
     * Keyed by national number; sprites, footprints, baseStats, growthRates and huntSprites are
     * keyed by species.
     */
    private val entries = LockedMap<Int, DexEntry>()
    private val sprites = LockedMap<Int, Image>()
    /** `shinyFrontSprite` cache, kept apart from [huntSprites]. */
    private val shinySprites = LockedMap<Int, Image>()
    private val footprints = LockedMap<Int, Image>()
    private val baseStats = LockedMap<Int, IntArray>()
    private val growthRates = LockedMap<Int, Int>()
    /** `huntSprite` cache. Not mixed with [sprites]. */
    private val huntSprites = LockedMap<Int, Image>()
    /**
     * The key carries the tables, so sync never clears this map and a hit is always for the tables
     * asked about.
     */
    private val abilityNames = LockedMap<Pair<PokedexTables, Int>, String>()
    /**
     * Tables the caches were filled for, compared with ==; null after romChanged so the next sync
     * clears everything.
     */
    @Volatile private var cachedFor: PokedexTables? = null
    /**
     * Indexed by national number 0..nationalCount, slot 0 holding 0; built lazily by speciesFor.
     */
    @Volatile private var nationalToSpecies: IntArray? = null
    /**
     * Indexed by species 0 until speciesCount; shared by nationalOf and speciesNationals.
     */
    @Volatile private var speciesToNational: IntArray? = null
    @Volatile private var regional: IntArray? = null
    /** `findShinyPalettes` palette address, remembered together with the tables it was found for (used by `huntSprite`). */
    @Volatile private var shinyPalettesFor: Pair<PokedexTables, Long>? = null

    // The cached* lookups answer only when `cachedFor == t`: the caches belong to the tables they were filled for.
    /** `DexEntry` for [national], if already read for this ROM (else null – the caller reads off main). */
    fun cachedEntry(t: PokedexTables, national: Int): DexEntry? = if (cachedFor == t) entries.get(national) else null

    /** Front sprite for [species], if already decoded for this ROM (else null – the caller reads off main). */
    fun cachedFrontSprite(t: PokedexTables, species: Int): Image? = if (cachedFor == t) sprites.get(species) else null

    /** Shiny front sprite of [species] from the DEX, if already decoded for this ROM (else null). */
    fun cachedShinyFrontSprite(t: PokedexTables, species: Int): Image? = if (cachedFor == t) shinySprites.get(species) else null

    /**
     * Shiny front sprite of [species]; only gen2 tables provide one here (`Gen2Dex.frontPixels` with the shiny flag).
     * `null` = no gen2 tables or the art could not be read.
     */
    fun shinyFrontSprite(t: PokedexTables, species: Int): Image? {
        // Sync before the cache lookup, so a sprite cached for other tables is never returned.
        sync(t)
        if (species <= 0) return null
        shinySprites.get(species)?.let { return it }
        // Non-gen2 tables get null and nothing is cached; huntSprite covers the other cases.
        val g2 = t.gen2 ?: return null
        // Read or decode failures become null, which is not cached, so the next call tries again.
        val image = runCatching {
            val p = Gen2Dex.frontPixels(g2, species, true) ?: return@runCatching null
            Image(56, 56, p)
        }.getOrNull()
        return image?.also { shinySprites.set(species, it) }
    }

    /** Hunt sprite for [species], if already cached for this ROM (no I/O). */
    fun cachedHuntSprite(t: PokedexTables, species: Int): Image? = if (cachedFor == t) huntSprites.get(species) else null

    /**
     * Shiny sprite **for Hunt**. gen2 - [shinyFrontSprite]; gen1/gen4 - none; otherwise the front sprite decoded
     * with the shiny palettes (expansion tables use palette base 1). Falls back to the normal [frontSprite].
     */
    fun huntSprite(t: PokedexTables, species: Int): Image? {
        // huntSprite checks gen2, then gen1/gen4, then the other tables; on any null it falls back
        // to frontSprite.
        sync(t)
        if (species <= 0) return null
        huntSprites.get(species)?.let { return it }
        val image = if (t.gen2 != null) {
            shinyFrontSprite(t, species)
        } else if (t.gen1 != null || t.gen4 != null) {
            null
        } else {
            // Expansion tables skip the palette search and pass the fixed value 1 to
            // decodeFrontSprite.
            if (t.expansion != null) {
                1L
            } else {
                // The remembered address is reused only for the same tables; sync also clears it.
                val entry = shinyPalettesFor?.takeIf { it.first == t }
                if (entry != null) {
                    entry.second
                } else {
                    // A result of 0 is remembered too, so a failed search is not repeated for
                    // these tables.
                    val paletteList = findShinyPalettes(t.palettes, ::rd)
                    shinyPalettesFor = t to paletteList
                    paletteList
                }
            }
                .takeIf { it != 0L }
                ?.let { decodeFrontSprite(t, species, it, ::rd) }
        }
            ?: frontSprite(t, species)
        // Whatever image came out is cached as the hunt sprite, including the normal front sprite
        // used as fallback.
        return image?.also { huntSprites.set(species, it) }
    }

    /** Footprint from cache, if already decoded for this ROM (else null). */
    fun cachedFootprint(t: PokedexTables, species: Int): Image? = if (cachedFor == t) footprints.get(species) else null

    /** National → species mapping (cart dex: built directly; otherwise the cached table); null - not read yet. */
    fun cachedSpeciesMap(t: PokedexTables): IntArray? = if (t.cartDex) {
        // Cart dex maps are rebuilt on each call, covering indices 0..nationalCount.
        val limit = t.nationalCount + 1
        IntArray(limit) { dex ->
            val gen2 = t.gen2
            val gen4 = t.gen4
            // gen2 wins over gen4; without either, gen1Species passes the number through unless
            // the listed set excludes it.
            when {
                gen2 != null -> gen2.speciesOf(dex)
                gen4 != null -> gen4.species(dex)
                else -> gen1Species(t, dex)
            }
        }
    } else {
        // No sync here, so tables other than cachedFor give null rather than reading.
        if (cachedFor == t) nationalToSpecies else null
    }

    /**
     * Answers without reading from the ROM table: gen4 asks Gen4Dex's cache, a ROM regional table
     * gives only the cached copy, anything else gives an identity order.
     */
    fun cachedRegionalOrder(t: PokedexTables): IntArray? {
        val gen4 = t.gen4
        return if (gen4 != null) {
            Gen4Dex.cachedRegionalOrder(gen4)
        } else if (t.regionalOrder != 0L && !t.cartDex) {
            if (cachedFor == t) regional else null
        } else {
            // Identity order, e.g. regionalCount 3 gives [1, 2, 3].
            IntArray(t.regionalCount) { index -> index + 1 }
        }
    }

    /**
     * Regional Pokédex order (length — [PokedexTables.regionalCount]) as national numbers, read from the ROM table
     * (converted from species when the table holds species). `null` = the table could not be read.
     */
    fun regionalOrder(t: PokedexTables): IntArray? {
        // Only non-cart tables with a ROM regional table and nothing cached get past this, apart
        // from gen4 with no cached order.
        cachedRegionalOrder(t)?.let { return it }
        t.gen4?.let { return Gen4Dex.regionalOrder(it) }
        // Sync before storing into regional, so the stored order belongs to t.
        sync(t)
        return runCatching {
            // A stride of 4 reads u32 values, anything else u16; count 3 with stride 2 reads 6
            // bytes.
            val stride = t.regionalOrderStride
            val raw = rd(t.regionalOrder, t.regionalCount * stride)
            val count = t.regionalCount
            // Species values outside 1 until speciesCount become 0, and nationalOf may also give
            // 0.
            IntArray(count) { index -> if (stride == 4) u32le(raw, index * 4).toInt() else u16le(raw, index * 2) }
                .let { readOrder -> if (!t.regionalOrderIsSpecies) readOrder else IntArray(count) { index -> readOrder[index].takeIf { species -> species in 1 until t.speciesCount }?.let { nationalOf(t, it) } ?: 0 } }
        }.getOrNull()?.also { regional = it }
    }

    /** National number of [species] without reading: cart dex computes it, otherwise only from the cached table; null = not read yet. */
    fun nationalNow(t: PokedexTables, species: Int): Int? {
        // Cart dex numbers are computed, not cached.
        if (t.cartDex) return nationalOf(t, species)
        // Only the cached table is used; a species past its end gives 0.
        if (cachedFor == t) {
            speciesToNational?.let { table -> return table.getOrElse(species) { 0 } }
        }
        return null
    }

    fun entry(t: PokedexTables, national: Int): DexEntry? {
        // Sync so entries holds data for t only.
        sync(t)
        entries.get(national)?.let {
            return it
        }
        // gen1 and gen2 entries are cached here; gen4 entries are not.
        t.gen1?.let { gen1 -> return Gen1Dex.entry(gen1, national)?.also { entries.set(national, it) } }
        t.gen2?.let { gen2 -> return Gen2Dex.entry(gen2, national)?.also { entries.set(national, it) } }
        t.gen4?.let { gen4 -> return Gen4Dex.entry(gen4, national) }
        // Failures are logged and return null; a null entry, such as for a national with species
        // 0, is not cached.
        return runCatching { readEntry(t, national) }.onFailure { error -> Logs.w("dex entry $national failed", error) }.getOrNull()?.also { entries.set(national, it) }
    }

    /**
     * Picks the decoder in the order gen2, gen1, gen4, then decodeFrontSprite over rd; only
     * non-null images are cached.
     */
    fun frontSprite(t: PokedexTables, species: Int): Image? {
        sync(t)
        if (species <= 0) return null
        sprites.get(species)?.let { return it }
        val g2 = t.gen2
        val g1 = t.gen1
        val g4 = t.gen4
        val image = if (g2 != null) {
            runCatching {
                val p = Gen2Dex.frontPixels(g2, species) ?: return@runCatching null
                Image(56, 56, p)
            }.getOrNull()
        } else if (g1 != null) {
            runCatching {
                val p = Gen1Dex.frontPixels(g1, species) ?: return@runCatching null
                Image(56, 56, p)
            }.getOrNull()
        } else {
            if (g4 != null) {
                Gen4Dex.front(g4, species)
            } else {
                decodeFrontSprite(t, species) { address, length -> rd(address, length) }
            }
        }
            ?.also { sprites.set(species, it) }
        return image
    }

    /** Footprint of [species]: 2x2 1bpp tiles → 16x16, set bits black. null – no pointer or address outside the ROM. */
    fun footprint(t: PokedexTables, species: Int): Image? {
        sync(t)
        if (species <= 0) return null
        footprints.get(species)?.let { return it }
        return runCatching {
            val expansion = t.expansion
            // Expansion tables keep a footprint pointer in each species record; a negative offset
            // means there is none.
            val packedAddr = if (expansion != null) {
                if (expansion.footprintOff < 0) {
                    return null
                }
                Gfx.u32(rd(t.speciesInfo + species.toLong() * expansion.stride + expansion.footprintOff, 4), 0)
            } else {
                // Non-expansion tables use a table of 4-byte pointers per species; address 0 means
                // no table.
                if (t.footprints == 0L) {
                    return null
                }
                Gfx.u32(rd(t.footprints + species * 4L, 4), 0)
            }
            // A return null inside runCatching leaves footprint itself, so nothing is cached.
            if (!Gfx.inRom(packedAddr)) return null
            // 32 bytes are four 8x8 1bpp tiles of 8 bytes each.
            val b = rd(packedAddr, 32)
            val px = IntArray(16 * 16)
            // Tile 0 is top-left, 1 top-right, 2 bottom-left, 3 bottom-right, from tile / 2 and
            // tile % 2.
            for (tile in 0 until 4) {                // 2x2 tiles ltr
                for (row in 0 until 8) {
                    val bits = b[tile * 8 + row].toInt()
                    // Bit c is column c, lowest bit leftmost; e.g. tile 3, row 2, c 5 sets px[(8 +
                    // 2) * 16 + 8 + 5] = px[173]. Unset pixels stay 0.
                    for (c in 0 until 8) if (bits shr c and 1 != 0) px[((tile / 2) * 8 + row) * 16 + (tile % 2) * 8 + c] = 0xFF000000.toInt()
                }
            }
            Image(16, 16, px)
        }.getOrNull()?.also { footprints.set(species, it) }
    }

    /**
     * No sync or cachedFor check is needed because the key holds the tables.
     */
    fun cachedAbilityName(t: PokedexTables, id: Int): String? = abilityNames.get(t to id)

    @Suppress("ReturnCount")
    fun abilityName(t: PokedexTables, id: Int): String? {
        // Id 0 or a missing name table gives null without caching.
        if (id <= 0 || t.abilityNames == 0L) {
            return null
        }
        abilityNames.get(t to id)?.let {
            return it
        }
        // Names are trimmed; blank names and failures are not cached, so they are retried.
        return runCatching { ability(t, id) }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }?.also { abilityNames.set(t to id, it) }
    }

    /** Name [id] lives at `abilityNames + id * stride` (a pointer table or fixed-length slots). */
    private fun ability(t: PokedexTables, id: Int): String {
        // A stride of 0 or less means fixed slots of abilityNameLength bytes, e.g. length 13, id 5
        // reads at abilityNames + 65.
        val stride = if (t.abilityNameStride > 0) t.abilityNameStride else t.abilityNameLength
        val address = t.abilityNames + id.toLong() * stride
        // In pointer mode a 4-byte pointer sits at the slot; one outside the ROM gives "", which
        // abilityName then drops.
        return if (t.abilityNamePtr) {
            val target =
                Gfx.u32(rd(address, 4), 0).takeIf { candidate -> Gfx.inRom(
                    candidate,
                ) } ?: return ""
            Gen3Text.decode(rd(target, t.abilityNameLength))
        } else {
            Gen3Text.decode(rd(address, t.abilityNameLength))
        }
    }

    private fun readEntry(t: PokedexTables, national: Int): DexEntry? {
        // Species 0 means no entry for this national number.
        val species = speciesFor(t, national).takeIf { it != 0 } ?: return null
        val expansion = t.expansion
        if (expansion != null) return readExpansionEntry(t, expansion, national, species)
        // The entry record is indexed by species or by national number, as entriesBySpecies says.
        val ed = rd(t.entries + (if (t.entriesBySpecies) species else national).toLong() * t.entryStride, t.entryStride)
        val descAddr = Gfx.u32(ed, t.entryDescOff)
        val bs = rd(t.speciesInfo + species.toLong() * t.baseStats.stride, t.baseStats.stride)
        // Ability ids are u16 or u8 in the base-stats record, and the second slot follows the
        // first by 2 or 1 bytes.
        fun abilityAt(off: Int): Int = if (t.baseStats.abilityU16) u16le(bs, off) else bs[off].toInt() and 0xFF
        // Zero ids are dropped and duplicates merged, so ids [65, 65] give one name.
        val abilities = listOf(abilityAt(t.baseStats.abilitiesOff), abilityAt(t.baseStats.abilitiesOff + if (t.baseStats.abilityU16) 2 else 1),)
            .filter { it != 0 }.distinct().map { ability(t, it) }
        // A negative hiddenAbilityOff means no hidden ability; the offset is inside the base-stats
        // record.
        val hidden = t.hiddenAbilityOff.takeIf { it >= 0 }?.let(::abilityAt)?.takeIf { it != 0 }?.let { ability(t, it) }
        // The category is either pointed to by the first four entry bytes (entryCategoryLen + 1
        // bytes read) or stored inline at the entry's start.
        val category = if (t.entryCategoryPtr) {
            Gfx.u32(ed, 0).takeIf { candidate -> Gfx.inRom(candidate) }
                ?.let { Gen3Text.decode(rd(it, t.entryCategoryLen + 1)) } ?: ""
        } else {
            Gen3Text.decode(ed, 0, t.entryCategoryLen)
        }
        fun u8(o: Int) = bs[o].toInt() and 0xFF
        // Height is at entryHeightOff and weight 2 bytes later. The description joins up to two
        // pages of 200 bytes each with a space, or is "" if neither is in ROM. Stats come out in
        // stored slot order 0, 1, 2, 4, 5, 3. Packed egg groups split one byte into nibbles, e.g.
        // 0x3F gives [3, 15], and unknown indices are dropped.
        return DexEntry(
            national = national,
            species = species,
            category = category,
            heightDm = u16le(ed, t.entryHeightOff),
            weightHg = u16le(ed, t.entryHeightOff + 2),
            description = listOfNotNull(
                descAddr.takeIf { candidate -> Gfx.inRom(candidate) },
                t.descriptionPage2Off.takeIf { it >= 0 }?.let { Gfx.u32(ed, it) }?.takeIf { candidate -> Gfx.inRom(candidate) },)
                .joinToString(" ") { pageAddr -> Gen3Text.decode(rd(pageAddr, 200)) },
            type1 = u8(t.baseStats.typesOff), type2 = u8(t.baseStats.typesOff + 1),
            baseStats = listOf(0, 1, 2, 4, 5, 3).map { o -> if (t.baseStats.statsU16) u16le(bs, o * 2) else u8(
                    o,
                ) },
            abilities = abilities, hiddenAbility = hidden,
            catchRate = u8(t.baseStats.catchRateOff), genderRatio = u8(t.baseStats.genderOff),
            eggGroups = (if (t.baseStats.eggGroupsPacked) listOf(
                        u8(t.baseStats.eggGroupsOff) shr 4,
                        u8(t.baseStats.eggGroupsOff) and 0xF,
                    ) else listOf(u8(t.baseStats.eggGroupsOff), u8(t.baseStats.eggGroupsOff + 1)))
                .distinct().mapNotNull { EGG_GROUP_NAMES.getOrNull(it) },)
    }

    private fun readExpansionEntry(
        t: PokedexTables,
        x: SpeciesInfoDex,
        national: Int,
        species: Int,
    ): DexEntry {
        // The whole species record is read at once; every field below is an offset into it.
        val bs = rd(t.speciesInfo + species.toLong() * x.stride, x.stride)
        fun u8(offset: Int) = bs[offset].toInt() and 0xFF
        // Three u16 ability slots from abilitiesOff; slots 0 and 1 are regular and slot 2 is
        // hidden.
        fun abilityAt(pair: Int) = u16le(bs, x.abilitiesOff + pair * 2)
        val abilities = (0 until 3).map(::abilityAt)
        val descAddr = Gfx.u32(bs, x.descriptionOff)
        // The category is 13 inline bytes at categoryOff.
        val category = Gen3Text.decode(bs, x.categoryOff, 13)
        // Height and weight sit at natDexOff + 2 and + 4. Types are at fixed offsets 6 and 7, and
        // type3 comes from activeSpeciesTypeData or is 0xFF. Stats are the first six bytes,
        // reordered as in readEntry.
        return DexEntry(
            national = national, species = species,
            category = category,
            heightDm = u16le(bs, x.natDexOff + 2), weightHg = u16le(bs, x.natDexOff + 4),
            description = descAddr.takeIf { candidate -> Gfx.inRom(candidate) }
                ?.let { Gen3Text.decode(rd(it, 200)) } ?: "",
            type1 = u8(6), type2 = u8(7), type3 = activeSpeciesTypeData[species]?.type3 ?: 0xFF,
            baseStats = listOf(0, 1, 2, 4, 5, 3).map(::u8), abilities = abilities.take(2).filter { it != 0 }
                .distinct().map { ability(t, it) },
            hiddenAbility = abilities[2].takeIf { it != 0 }?.let { ability(t, it) },
            catchRate = u8(x.catchRateOff), genderRatio = u8(x.genderOff),
            eggGroups = listOf(u8(x.eggGroupsOff), u8(x.eggGroupsOff + 1)).distinct().mapNotNull { EGG_GROUP_NAMES.getOrNull(it) },)
    }

    private fun sync(t: PokedexTables) {
        // Unlocked fast path on the volatile field; the second check under lock makes concurrent
        // switches to the same tables clear only once.
        if (cachedFor == t) return
        synchronized(lock) {
            if (cachedFor != t) {
                entries.clear()
                sprites.clear()
                shinySprites.clear()
                huntSprites.clear()
                shinyPalettesFor = null
                footprints.clear()
                baseStats.clear()
                growthRates.clear()
                nationalToSpecies = null
                speciesToNational = null
                regional = null
                // Set after the clears, so a thread taking the fast path sees cachedFor == t only
                // once those clears are done.
                cachedFor = t
            }
        }
    }

    fun baseStats(t: PokedexTables, species: Int): IntArray? {
        // These early returns come before sync, so they leave the caches as they are.
        if (species <= 0 || t.speciesInfo == 0L || t.cartDex) return null
        sync(t)
        baseStats.get(species)?.let { return it }
        val layout = t.baseStats
        val stride = t.expansion?.stride ?: layout.stride
        return runCatching {
            // 12 bytes cover six u16 stats; expansion records always read bytes.
            val bs = rd(t.speciesInfo + species.toLong() * stride, 12)
            IntArray(6) { index -> if (t.expansion == null && layout.statsU16) u16le(bs, index * 2) else bs[index].toInt() and 0xFF }
        }.getOrNull()?.also { baseStats.set(species, it) }
    }

    fun growthRate(t: PokedexTables, species: Int): Int? {
        // Layouts with u16 stats get null.
        if (species <= 0 || t.speciesInfo == 0L || t.cartDex || (t.expansion == null && t.baseStats.statsU16)) return null
        sync(t)
        growthRates.get(species)?.let { return it }
        val stride = t.expansion?.stride ?: t.baseStats.stride
        // the growth rate is the byte just before the egg groups
        val offset = (t.expansion?.eggGroupsOff ?: t.baseStats.eggGroupsOff) - 1
        // One byte, cached per species like the other lookups.
        return runCatching { rd(t.speciesInfo + species.toLong() * stride + offset, 1)[0].toInt() and 0xFF }
            .getOrNull()?.also { growthRates.set(species, it) }
    }

    fun romChanged() {
        // Only cachedFor is reset; the actual clearing happens in the next sync.
        synchronized(lock) {
            cachedFor = null
        }
        // The other sources are told too, so their data is not reused for a different ROM.
        DexDetails.romChanged(); GuideRomSource.romChanged()
        EvolutionSource.romChanged(); AreaMaps.romChanged()
    }

    fun speciesFor(t: PokedexTables, national: Int): Int {
        if (t.cartDex) {
            // Cart dex nationals outside 1..nationalCount have no species.
            if (national !in 1..t.nationalCount) return 0
            val gen2 = t.gen2
            val gen4 = t.gen4
            return when {
                gen2 != null -> gen2.speciesOf(national)
                gen4 != null -> gen4.species(national)
                else -> gen1Species(t, national)
            }
        }
        sync(t)
        // The table is built once. Failures return 0 without storing, so later calls retry.
        val table = nationalToSpecies ?: runCatching {
            when {
                // One u16 per national, slot 0 included; values of speciesCount or more become 0.
                t.nationalToSpecies != 0L -> rd(t.nationalToSpecies, (t.nationalCount + 1) * 2).let { raw ->
                    IntArray(t.nationalCount + 1) { dex ->
                        if (dex == 0) {
                            0
                        } else {
                            u16le(raw, dex * 2).takeIf { value -> value < t.speciesCount } ?: 0
                        }
                    }
                }
                else -> speciesNationals(t).let { nationalFor -> IntArray(t.nationalCount + 1).also { dexTable -> for (species in 1 until t.speciesCount) nationalFor[species].takeIf { it in 1..t.nationalCount }?.let { dex -> if (dexTable[dex] == 0) dexTable[dex] = species } } }
            }
        }.getOrNull()?.also { nationalToSpecies = it } ?: return 0
        // Numbers past the table give 0.
        return table.getOrElse(national) { 0 }
    }

    /** Gen1: a national number not in the listed set has no species (0). */
    private fun gen1Species(t: PokedexTables, n: Int): Int {
        val listed = t.gen1?.listed
        return if (listed != null && n !in listed) 0 else n
    }

    fun nationalOf(t: PokedexTables, species: Int): Int {
        if (t.cartDex) {
            val gen2 = t.gen2
            // gen2 maps by its own table, then gen4 if it has a dexOf function; otherwise species
            // equals national within 1..nationalCount.
            if (gen2 != null) return gen2.dexOf(species)
            t.gen4?.dexOf?.let { dexOf -> return dexOf(species) }
            return if (species in 1..t.nationalCount) species else 0
        }
        sync(t)
        // Shares the speciesToNational table with speciesNationals.
        val table = speciesToNational ?: runCatching {
            speciesNationals(t)
        }.getOrNull()?.also { speciesToNational = it } ?: return 0
        return table.getOrElse(species) { 0 }
    }

    private fun speciesNationals(t: PokedexTables): IntArray {
        speciesToNational?.let { return it }
        val expansion = t.expansion
        return (if (expansion != null) {
            // Expansion records hold a u16 national number at natDexOff; all records are read in
            // one call.
            val raw = rd(t.speciesInfo, t.speciesCount * expansion.stride)
            IntArray(t.speciesCount) { species -> if (species == 0) 0 else u16le(raw, species * expansion.stride + expansion.natDexOff) }
        } else if (t.nationalToSpecies != 0L) {
            // Inverts the national→species table.
            IntArray(t.speciesCount).also { table ->
                val raw = rd(t.nationalToSpecies, (t.nationalCount + 1) * 2)
                // Walking down means the lowest national wins: if 5 and 2 both name species 30,
                // table[30] ends as 2.
                for (dex in t.nationalCount downTo 1) {
                    val species = u16le(raw, dex * 2)
                    if (species in 1..<t.speciesCount) table[species] = dex
                }
            }
        } else {
            // This table has no species-0 slot, so species s is at (s - 1) * 2.
            val raw = rd(t.speciesToNational, (t.speciesCount - 1) * 2)
            IntArray(t.speciesCount) { species -> if (species == 0) 0 else u16le(raw, (species - 1) * 2) }
        }).also { speciesToNational = it }
    }

    /** Reads [n] bytes at [addr] in chunks of at most 4096 bytes. */
    private fun rd(addr: Long, n: Int): ByteArray {
        // n = 10000 reads chunks of 4096, 4096 and 1808; n = 0 reads nothing.
        val bs = ByteArray(n)
        var offset = 0
        while (offset < n) {
            val chunk = minOf(4096, n - offset)
            reader.readCoreMemory(offset + addr, chunk).copyInto(bs, offset, 0, chunk)
            offset += chunk
        }
        return bs
    }
}

/**
 * The shiny palette table that follows the normal one at [palettes]: 8-byte records (palette
 * pointer, u16 tag, padding) whose tags count the species up from 0. The first record whose tag
 * breaks that count starts the shiny table, which must hold two ROM pointers with consecutive
 * tags. Returns its address, or 0 when there is none.
 */
fun findShinyPalettes(palettes: Long, read: (Long, Int) -> ByteArray): Long {
    // A start outside the ROM gives 0 without reading.
    if (!Gfx.inRom(palettes)) return 0L
    val limit = 2048
    // (2048 + 2) * 8 = 16400 bytes, so the record after index 2047 is still inside raw.
    val raw = runCatching { read(palettes, (limit + 2) * 8) }.getOrNull() ?: return 0L
    var i = 0
    // Counts leading records whose tag equals their index.
    while (i < limit && u16le(raw, i * 8 + 4) == i) i++
    if (i == 0 || i >= limit) return 0L
    val o = i * 8
    val tag = u16le(raw, o + 4)
    // The break record and the next must both point into the ROM and have tags T and T + 1; e.g. i
    // = 412 checks tags at 3300 and 3308.
    val found = Gfx.inRom(Gfx.u32(raw, o)) && Gfx.inRom(Gfx.u32(raw, o + 8)) && u16le(raw, o + 12) == tag + 1
    return if (found) palettes + o else 0L
}
