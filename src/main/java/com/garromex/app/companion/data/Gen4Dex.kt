package com.garromex.app.companion.data

/**
 * Pokédex data for the DS games, parsed from a game's page table under
 * [NdsArt.dir] and kept in memory until that file changes.
 *
 * Each [Gen4DexTables] is a small config over this one parser: it names the
 * page file and the front sprite folder, maps internal indices to national
 * numbers and picks which evolution-method numbering applies.
 */
object Gen4Dex {
    @Volatile
    private var pages: Pages? = null

    /** Path and modification time of the file [pages] was parsed from. */
    @Volatile
    private var pagesFor: Pair<String, Long>? = null

    private val lock = Any()

    fun entry(t: Gen4DexTables, national: Int): DexEntry? = load(t)?.entries?.get(national)

    /** Regional order of the pages already in memory, without reading the file. */
    fun cachedRegionalOrder(t: Gen4DexTables): IntArray? =
        pages?.takeIf { pagesFor?.first == pathOf(t) }?.regional

    fun regionalOrder(t: Gen4DexTables): IntArray? = load(t)?.regional?.takeIf { it.isNotEmpty() }

    fun evolutions(t: Gen4DexTables): Map<Int, List<EvoLink>>? =
        load(t)?.evolutions?.takeIf { it.isNotEmpty() }

    fun levelUp(t: Gen4DexTables, species: Int): List<LevelMove>? = load(t)?.levelUp?.get(species)

    /** TM/HM moves of a species: bit n of its bitmap (LSB first) stands for [Gen4DexTables.moves]`[n]`. */
    fun machines(t: Gen4DexTables, species: Int): List<TeachMove>? {
        val bits = load(t)?.machines?.get(species) ?: return null
        val moves = t.moves
        return moves.indices
            .filter { it / 8 < bits.size && ((bits[it / 8].toInt() shr (it % 8)) and 1) != 0 }
            .map {
                val label = if (it < t.tmCount) "${(it + 1).pad(2)}" else "${(it - t.tmCount + 1).pad(2)}"
                TeachMove(label, moves[it])
            }
    }

    private fun pathOf(t: Gen4DexTables): String? = NdsArt.dir?.resolve(t.pages)?.toString()

    /** Parses the page file once per path and modification time; a failed parse caches null. */
    private fun load(t: Gen4DexTables): Pages? {
        val dir = NdsArt.dir ?: return null
        val path = dir.resolve(t.pages)
        if (!path.isFile) return null
        val key = path.toString() to path.lastModified
        if (pagesFor != key) {
            synchronized(lock) {
                if (pagesFor != key) {
                    pages = runCatching {
                        parse(path.readLines(), t.lastSpecies, t.gen5, t.origin, t)
                    }.getOrNull()
                    pagesFor = key
                }
            }
        }
        return pages
    }

    fun front(t: Gen4DexTables, species: Int): RomArt.Image? {
        val dir = NdsArt.dir ?: return null
        val path = dir.resolve("${t.fronts}/$species.png")
        if (!path.isFile) return null
        return runCatching { RomArt.Image.decodePng(path.readBytes()) }.getOrNull()
    }

    /**
     * Parses the page table, one species per line. Fields used: 0 internal
     * index, 1 name, 5–10 base stats, 11–12 types, 15–16 egg groups, 17–18
     * abilities, 19 regional number, 20 evolutions (method,param,target),
     * 21 level-up moves, 22 TM/HM bitmap as hex, 23 hidden ability.
     * Entries are keyed by national number; evolutions, level-up moves and
     * machines by internal index.
     */
    fun parse(
        lines: List<String>,
        lastSpecies: Int = 493,
        gen5: Boolean = false,
        origin: Boolean = false,
        t: Gen4DexTables? = null,
    ): Pages {
        val entries = HashMap<Int, DexEntry>()
        val regional = HashMap<Int, Int>() // regional number -> national number
        val evolutions = HashMap<Int, List<EvoLink>>()
        val levelUp = HashMap<Int, List<LevelMove>>()
        val machines = HashMap<Int, ByteArray>()
        for (line in lines) {
            val f = line.split(*charArrayOf())
            if (f.size < 19) continue
            fun num(n: Int): Int = f.getOrNull(n)?.toIntOrNull() ?: 0
            val index = f[0].toIntOrNull() ?: continue
            val national = t?.national(index) ?: index
            if (national <= 0) continue

            var type1 = num(11)
            if (gen5) type1 = gen5Type(type1)
            var type2 = num(12)
            if (gen5) type2 = gen5Type(type2)
            val hidden = f.getOrNull(23)?.takeIf { it.isNotBlank() && it != f[17] && it != f[18] }
            entries[national] = DexEntry(
                national,
                index,
                f[1].removeSuffix(" Pokémon").removeSuffix(""),
                num(3),
                num(4),
                f[2].replace("", " "),
                type1,
                type2,
                (5..10).map { num(it) },
                listOf(f[17], f[18]).filter { it.isNotBlank() }.distinct(),
                hidden,
                num(13),
                num(14),
                listOf(num(15), num(16)).distinct().mapNotNull { eggGroupName(it) },
                f.getOrNull(24)?.toIntOrNull(),
                f.getOrNull(25)?.toIntOrNull(),
            )
            if (num(19) > 0) regional[num(19)] = national

            // field 20 = "method,param,target" groups
            f.getOrNull(20)?.takeIf { it.isNotEmpty() }?.let { evo ->
                val links = evo.split(*charArrayOf()).mapNotNull { c ->
                    val v = c.split(',').map { it.toIntOrNull() ?: return@mapNotNull null }
                    if (v.size != 3) return@mapNotNull null
                    val (method, param, target) = v
                    val targetNational = t?.national(target) ?: target
                    if (targetNational !in 1..lastSpecies || target == index) return@mapNotNull null
                    EvoLink(
                        index, target,
                        when {
                            gen5 && t != null && t.boundless -> boundlessEvoReqs(method, param)
                            gen5 -> gen5EvoReqs(method, param)
                            origin -> originEvoReqs(method, param)
                            t != null && t.heartfelt -> heartfeltEvoReqs(method, param)
                            else -> evoReqs(method, param)
                        },
                    )
                }.distinct()
                if (links.isNotEmpty()) evolutions[index] = links
            }
            // field 21 = level-up moves, "level?moveId" pairs separated by ','
            f.getOrNull(21)?.takeIf { it.isNotEmpty() }?.let { lm ->
                levelUp[index] = lm.split(',').mapNotNull { p ->
                    val v = p.split(*charArrayOf()).map { it.toIntOrNull() ?: return@mapNotNull null }
                    if (v.size == 2 && v[1] != 0 && v[0] <= 100) LevelMove(v[0], v[1]) else null
                }
            }
            // field 22 = TM/HM compatibility, hex bitmap
            f.getOrNull(22)?.takeIf { it.length >= 2 && it.length % 2 == 0 }?.let { hex ->
                runCatching {
                    ByteArray(hex.length / 2) {
                        hex.substring(it * 2, it * 2 + 2).toInt(16).toByte()
                    }
                }.getOrNull()?.let { machines[index] = it }
            }
        }
        val order = regional.keys.sorted()
        return Pages(
            entries,
            IntArray(order.size) { regional.getValue(order[it]) },
            evolutions,
            levelUp,
            machines,
        )
    }

    /** Evolution methods 27 and up as numbered in the origin tables; 1–26 are the Gen 4 ones. */
    internal fun originEvoReqs(method: Int, arg: Int): List<EvoReq> {
        val lvl = if (arg in 1..100) EvoReq.Level(arg) else EvoReq.LevelUp
        return when (method) {
            in 1..26 -> evoReqs(method, arg)
            27 -> listOf(EvoReq.LevelUp, EvoReq.KnowsMoveType(arg))
            28 -> listOf(lvl, EvoReq.Time(EvoTime.DAY))
            29 -> listOf(lvl, EvoReq.Time(EvoTime.NIGHT))
            30 -> listOf(lvl, EvoReq.Weather(1))
            31 -> listOf(lvl, EvoReq.DarkInParty)
            33 -> listOf(EvoReq.Crits(arg))
            34 -> listOf(EvoReq.LevelUp, EvoReq.BagCount(arg, 999))
            37 -> listOf(EvoReq.LevelUp, EvoReq.Hold(arg))
            38 -> listOf(EvoReq.Recoil(arg))
            40 -> listOf(EvoReq.LevelUp, EvoReq.Steps(arg))
            41 -> listOf(lvl)
            else -> listOf(EvoReq.Special)
        }
    }

    /** Evolution methods 27 and up as numbered in the heartfelt tables; 1–26 are the Gen 4 ones. */
    internal fun heartfeltEvoReqs(method: Int, arg: Int): List<EvoReq> {
        val lvl = if (arg in 1..100) EvoReq.Level(arg) else EvoReq.LevelUp
        return when (method) {
            in 1..26 -> evoReqs(method, arg)
            27 -> listOf(lvl, EvoReq.Time(EvoTime.DAY))
            28 -> listOf(lvl, EvoReq.Time(EvoTime.NIGHT))
            29 -> listOf(lvl, EvoReq.Time(EvoTime.DUSK))
            30 -> listOf(lvl, EvoReq.Weather(1))
            31 -> listOf(EvoReq.LevelUp, EvoReq.KnowsMoveType(arg))
            32 -> listOf(lvl, EvoReq.DarkInParty)
            34, 35 -> listOf(lvl, EvoReq.Special)
            36 -> listOf(EvoReq.Crits(arg))
            else -> listOf(EvoReq.Special)
        }
    }

    /** Evolution methods as numbered in the boundless tables; 1–27 follow Gen 5, the low byte of [arg] holds a level or type where used. */
    internal fun boundlessEvoReqs(method: Int, arg: Int): List<EvoReq> {
        val lvl = if (arg in 1..100) EvoReq.Level(arg) else EvoReq.LevelUp
        return when (method) {
            in 1..27 -> gen5EvoReqs(method, arg)
            32 -> listOf(lvl, EvoReq.Time(EvoTime.DAY))
            33 -> listOf(lvl, EvoReq.Time(EvoTime.NIGHT))
            34 -> listOf(
                if ((arg and 0xff) in 1..100) EvoReq.Level(arg and 0xff) else EvoReq.LevelUp,
                EvoReq.DarkInParty,
            )
            35 -> listOf(lvl, EvoReq.Weather(1))
            36 -> listOf(EvoReq.LevelUp, EvoReq.Friendship, EvoReq.Time(EvoTime.DAY))
            37 -> listOf(EvoReq.LevelUp, EvoReq.Friendship, EvoReq.Time(EvoTime.NIGHT))
            38 -> listOf(EvoReq.LevelUp, EvoReq.Steps(arg))
            39 -> listOf(EvoReq.LevelUp, EvoReq.Friendship)
            41, 44 -> listOf(EvoReq.UseItem(arg))
            42 -> listOf(
                EvoReq.LevelUp, EvoReq.Friendship,
                EvoReq.KnowsMoveType(gen5Type(arg and 0xff)),
            )
            45 -> listOf(
                if ((arg and 0xff) in 1..100) EvoReq.Level(arg and 0xff) else EvoReq.LevelUp,
                EvoReq.Special,
            )
            else -> listOf(EvoReq.Special)
        }
    }

    /** Gen 5 inserts a trade-for-species method at 7, shifting every later Gen 4 method up by one. */
    private fun gen5EvoReqs(method: Int, arg: Int): List<EvoReq> = when {
        method == 7 -> if (arg > 0) listOf(EvoReq.Trade, EvoReq.TradeFor(arg)) else listOf(EvoReq.Trade)
        method > 7 -> evoReqs(method - 1, arg)
        else -> evoReqs(method, arg)
    }

    /** Gen 4 evolution method and parameter → trigger requirements. */
    internal fun evoReqs(method: Int, arg: Int): List<EvoReq> {
        val lvl = if (arg in 1..100) EvoReq.Level(arg) else EvoReq.LevelUp
        return when (method) {
            1 -> listOf(EvoReq.LevelUp, EvoReq.Friendship)
            2 -> listOf(EvoReq.LevelUp, EvoReq.Friendship, EvoReq.Time(EvoTime.DAY))
            3 -> listOf(EvoReq.LevelUp, EvoReq.Friendship, EvoReq.Time(EvoTime.NIGHT))
            4, 13 -> listOf(lvl)
            5 -> listOf(EvoReq.Trade)
            6 -> listOf(EvoReq.Trade, EvoReq.Hold(arg))
            7 -> listOf(EvoReq.UseItem(arg))
            8 -> listOf(lvl, EvoReq.Stats(1))
            9 -> listOf(lvl, EvoReq.Stats(0))
            10 -> listOf(lvl, EvoReq.Stats(-1))
            11, 12 -> listOf(lvl, EvoReq.Random)
            14 -> listOf(lvl, EvoReq.SpareSlot)
            15 -> listOf(EvoReq.LevelUp, EvoReq.Beauty(arg))
            16 -> listOf(EvoReq.UseItem(arg), EvoReq.Gender(false))
            17 -> listOf(EvoReq.UseItem(arg), EvoReq.Gender(true))
            18 -> listOf(EvoReq.LevelUp, EvoReq.Hold(arg), EvoReq.Time(EvoTime.DAY))
            19 -> listOf(EvoReq.LevelUp, EvoReq.Hold(arg), EvoReq.Time(EvoTime.NIGHT))
            20 -> listOf(EvoReq.LevelUp, EvoReq.KnowsMove(arg))
            21 -> listOf(EvoReq.LevelUp, EvoReq.SpeciesInParty(arg))
            22 -> listOf(lvl, EvoReq.Gender(false))
            23 -> listOf(lvl, EvoReq.Gender(true))
            24, 25, 26 -> listOf(EvoReq.LevelUp, EvoReq.SomePlace)
            else -> listOf(EvoReq.Special)
        }
    }

    class Pages(
        val entries: Map<Int, DexEntry>,     // by national dex number
        val regional: IntArray,              // national numbers in regional dex order
        val evolutions: Map<Int, List<EvoLink>>,
        val levelUp: Map<Int, List<LevelMove>>,
        val machines: Map<Int, ByteArray>,   // TM/HM bitmaps
    )
}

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
    categorySuffix = "Pok\u00e9mon",
    speciesCount = 494,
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
    categorySuffix = "Pok\u00e9mon",
    speciesCount = 494,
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
    speciesCount = 1026,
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
    speciesCount = 1076,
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

/**
 * A PNG file (8 bits a channel, not interlaced: grey, RGB, palette, grey + alpha or RGBA) as an
 * ARGB picture; the sprite files written by [RomArt.Image.png] are RGBA. Throws on other forms.
 */
fun RomArt.Image.Companion.decodePng(bytes: ByteArray): RomArt.Image {
    fun be32(o: Int) = (bytes[o].toInt() and 0xFF shl 24) or (bytes[o + 1].toInt() and 0xFF shl 16) or
        (bytes[o + 2].toInt() and 0xFF shl 8) or (bytes[o + 3].toInt() and 0xFF)
    require(bytes.size > 33 && String(bytes, 12, 4, Charsets.US_ASCII) == "IHDR") { "not a PNG" }
    val width = be32(16)
    val height = be32(20)
    val kind = bytes[25].toInt()
    require(bytes[24].toInt() == 8 && bytes[28].toInt() == 0) { "PNG form not read" }
    val channels = when (kind) { 0 -> 1; 2 -> 3; 3 -> 1; 4 -> 2; 6 -> 4; else -> error("PNG colour type $kind") }
    val idat = java.io.ByteArrayOutputStream()
    var palette = IntArray(0)
    var alpha = ByteArray(0)
    var o = 8
    while (o + 8 <= bytes.size) {
        val len = be32(o)
        val type = String(bytes, o + 4, 4, Charsets.US_ASCII)
        when (type) {
            "IDAT" -> idat.write(bytes, o + 8, len)
            "PLTE" -> palette = IntArray(len / 3) { i ->
                (0xFF shl 24) or (bytes[o + 8 + i * 3].toInt() and 0xFF shl 16) or
                    (bytes[o + 9 + i * 3].toInt() and 0xFF shl 8) or (bytes[o + 10 + i * 3].toInt() and 0xFF)
            }
            "tRNS" -> alpha = bytes.copyOfRange(o + 8, o + 8 + len)
        }
        if (type == "IEND") break
        o += 12 + len
    }
    val stride = width * channels
    val raw = java.util.zip.InflaterInputStream(idat.toByteArray().inputStream()).readBytes()
    require(raw.size >= height * (stride + 1)) { "PNG data cut short" }
    val rows = ByteArray(height * stride)
    for (y in 0 until height) {
        val filter = raw[y * (stride + 1)].toInt()
        for (x in 0 until stride) {
            val v = raw[y * (stride + 1) + 1 + x].toInt() and 0xFF
            val a = if (x >= channels) rows[y * stride + x - channels].toInt() and 0xFF else 0
            val b = if (y > 0) rows[(y - 1) * stride + x].toInt() and 0xFF else 0
            val c = if (x >= channels && y > 0) rows[(y - 1) * stride + x - channels].toInt() and 0xFF else 0
            val p = a + b - c
            val pa = kotlin.math.abs(p - a); val pb = kotlin.math.abs(p - b); val pc = kotlin.math.abs(p - c)
            rows[y * stride + x] = (v + when (filter) {
                1 -> a; 2 -> b; 3 -> (a + b) / 2
                4 -> if (pa <= pb && pa <= pc) a else if (pb <= pc) b else c
                else -> 0
            }).toByte()
        }
    }
    val out = RomArt.Image(width, height)
    for (i in 0 until width * height) {
        fun ch(k: Int) = rows[i * channels + k].toInt() and 0xFF
        out.argb[i] = when (kind) {
            0 -> (0xFF shl 24) or (ch(0) * 0x010101)
            2 -> (0xFF shl 24) or (ch(0) shl 16) or (ch(1) shl 8) or ch(2)
            3 -> palette.getOrElse(ch(0)) { 0 }.let { c ->
                alpha.getOrNull(ch(0))?.let { (c and 0xFFFFFF) or (it.toInt() and 0xFF shl 24) } ?: c
            }
            4 -> (ch(1) shl 24) or (ch(0) * 0x010101)
            else -> (ch(3) shl 24) or (ch(0) shl 16) or (ch(1) shl 8) or ch(2)
        }
    }
    return out
}
