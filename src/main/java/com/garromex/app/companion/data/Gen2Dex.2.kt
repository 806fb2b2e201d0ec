package com.garromex.app.companion.data

private const val PICS_FIX = 0x36

/**
 * GEN2_DEX_PRISM copies this at initialization, so it must stay above that table.
 */
val PRISM_TEXT = Gen2PackedText(
    types = 0x35 to 0x4E9A,
    moves = 0x35 to 0x4F74,
    items = 0x35 to 0x4F84,
    species = 0x00 to 0x301C,
)

val GEN2_DEX_CRYSTAL = Gen2DexTables(
    baseData = 0x14 to 0x5424,
    dexEntryPointers = 0x11 to 0x4378,
    dexEntryBanks = 0x11 to 0x4351,
    picPointers = 0x48 to 0x4000,
    unownPicPointers = 0x49 to 0x4000,
    picsBanks = 0x14 to 0x51D4,
    palettes = 0x02 to 0x68CE,
    itemDescriptions = 0x72 to 0x4987,
    tmHmMoves = 0x04 to 0x567A,
    moveDescriptions = 0x0B to 0x4B52,
    firstTm = 0xBF,
    tmItems = gen2TmItemsCrystal,
    firstPicBank = 0x10 to 0x65B1,
)

val GEN2_DEX_CRYSTAL_LEGACY = Gen2DexTables(
    baseData = 0x14 to 0x5449,
    dexEntryPointers = 0x11 to 0x43CD,
    dexEntryBanks = 0x11 to 0x43CD,
    picPointers = 0x48 to 0x4000,
    unownPicPointers = 0x49 to 0x4000,
    picsBanks = 0x14 to 0x51F9,
    palettes = 0x02 to 0x6C83,
    itemDescriptions = 0x72 to 0x498C,
    tmHmMoves = 0x04 to 0x567A,
    moveDescriptions = 0x0B to 0x4E9A,
    firstTm = 0xC1,
    tmItems = gen2TmItemsCrystalLegacy,
    legacyLayout = true,
)

val GEN2_DEX_GOLD_SILVER = Gen2DexTables(
    baseData = 0x14 to 0x5B0B,
    dexEntryPointers = 0x11 to 0x4360,
    dexEntryBanks = 0x11 to 0x4360,
    picPointers = 0x12 to 0x4000,
    unownPicPointers = 0x1F to 0x4000,
    picsBanks = 0x14 to 0x5878,
    palettes = 0x02 to 0x6D3D,
    itemDescriptions = 0x6E to 0x4000,
    tmHmMoves = 0x04 to 0x5A66,
    moveDescriptions = 0x6D to 0x4000,
    firstTm = 0xBF,
    tmItems = gen2TmItemsCrystal,
    nationalDex = 0x68,
    picBank14Fix = 0x14 to 0x5878,
    firstPicBank = 0x10 to 0x67BD,
)

/**
 * POKEDEX_CRYSTAL is the base that almost every other dex copies, so it must stay above all of
 * them. Its gen2 tables make gameBoy true.
 */
val POKEDEX_CRYSTAL = PokedexTables(
    0L, 0L, 0L, 0L, 0L, 0L, 0L,
    speciesTableSize = 252,
    speciesCount = 251,
    dexSize = 251,
    gen1 = null,
    gen2 = GEN2_DEX_CRYSTAL,
)

val POKEDEX_CRYSTAL_LEGACY = POKEDEX_CRYSTAL.copy(
    gen2 = GEN2_DEX_CRYSTAL_LEGACY,
)

val GEN2_DEX_CRYSTAL_DE = Gen2DexTables(
    baseData = 0x14 to 0x540E,
    dexEntryPointers = 0x11 to 0x436C,
    dexEntryBanks = 0x11 to 0x4346,
    picPointers = 0x48 to 0x4000,
    unownPicPointers = 0x49 to 0x4000,
    picsBanks = 0x14 to 0x51BE,
    palettes = 0x02 to 0x68CE,
    itemDescriptions = 0x72 to 0x4979,
    tmHmMoves = 0x04 to 0x5671,
    moveDescriptions = 0x0B to 0x4B55,
    firstTm = 0xBF,
    tmItems = gen2TmItemsCrystal,
    dexText = true,
)

/**
 * This starts from POKEDEX_CRYSTAL_DE, so the metric units, the '.' separator, the empty category
 * suffix and dexText carry over. Only five addresses change, and each keeps its fixed bank.
 */
private fun crystalEuDex(
    baseData: Int,
    picsBanks: Int,
    itemDescriptions: Int,
    tmHmMoves: Int,
    moveDescriptions: Int,
) = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_CRYSTAL_DE.copy(
        baseData = 0x14 to baseData,
        picsBanks = 0x14 to picsBanks,
        itemDescriptions = 0x72 to itemDescriptions,
        tmHmMoves = 0x04 to tmHmMoves,
        moveDescriptions = 0x0B to moveDescriptions,
    ),
)

/**
 * Top-level vals initialize in file order. This must stay above the crystalEuDex calls that copy
 * it, or they would read it before it is set.
 */
val POKEDEX_CRYSTAL_DE = POKEDEX_CRYSTAL.copy(
    categorySuffix = "",
    metric = true,
    gen2 = GEN2_DEX_CRYSTAL_DE,
    decimalSeparator = '.',
    imperialHeights = false,
)

val POKEDEX_CRYSTAL_FR = crystalEuDex(0x5417, 0x51C7, 0x49CC, 0x5679, 0x4B60)
val POKEDEX_CRYSTAL_IT = crystalEuDex(0x5433, 0x51E3, 0x49CC, 0x5679, 0x4B66)
val POKEDEX_CRYSTAL_ES = crystalEuDex(0x542D, 0x51DD, 0x49C3, 0x568D, 0x4B5B)

val POKEDEX_GOLD = POKEDEX_CRYSTAL.copy(
    gen2 = GEN2_DEX_GOLD_SILVER,
)

/**
 * Silver uses the same tables as Gold. Where the two differ, as with picture gaps, the lookup goes
 * by GameKind.
 */
val POKEDEX_SILVER = POKEDEX_CRYSTAL.copy(
    gen2 = GEN2_DEX_GOLD_SILVER,
)

val GEN2_DEX_GOLD_SILVER_DE = Gen2DexTables(
    baseData = 0x14 to 0x5B00,
    dexEntryPointers = 0x11 to 0x4354,
    dexEntryBanks = 0x11 to 0x4354,
    picPointers = 0x12 to 0x4000,
    unownPicPointers = 0x1F to 0x4000,
    picsBanks = 0x14 to 0x586D,
    palettes = 0x02 to 0x6D3D,
    itemDescriptions = 0x6E to 0x4000,
    tmHmMoves = 0x04 to 0x5A5D,
    moveDescriptions = 0x6D to 0x4000,
    firstTm = 0xBF,
    tmItems = gen2TmItemsCrystal,
    nationalDex = 0x68,
    picBank14Fix = 0x14 to 0x586D,
    dexText = true,
)

val POKEDEX_GOLD_DE = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_GOLD_SILVER_DE,
)

val POKEDEX_SILVER_DE = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_GOLD_SILVER_DE,
)

/**
 * picsBanks and picBank14Fix always get the same address here, as in the German table. Everything
 * else comes from GEN2_DEX_GOLD_SILVER_DE, including its item and move description addresses.
 */
private fun goldSilverEuDex(baseData: Int, picBankFixes: Int, tmHmMoves: Int) = GEN2_DEX_GOLD_SILVER_DE.copy(
    baseData = 0x14 to baseData,
    picsBanks = 0x14 to picBankFixes,
    tmHmMoves = 0x04 to tmHmMoves,
    picBank14Fix = 0x14 to picBankFixes,
)

private val GEN2_DEX_GOLD_SILVER_FR = goldSilverEuDex(0x5B10, 0x587D, 0x5A65)
private val GEN2_DEX_GOLD_SILVER_IT = goldSilverEuDex(0x5B19, 0x5886, 0x5A65)
private val GEN2_DEX_GOLD_SILVER_ES = goldSilverEuDex(0x5B19, 0x5886, 0x5A79)

val POKEDEX_GOLD_FR = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_GOLD_SILVER_FR,
)

val POKEDEX_SILVER_FR = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_GOLD_SILVER_FR,
)

val POKEDEX_GOLD_IT = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_GOLD_SILVER_IT,
)

val POKEDEX_SILVER_IT = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_GOLD_SILVER_IT,
)

val POKEDEX_GOLD_ES = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_GOLD_SILVER_ES,
)

val POKEDEX_SILVER_ES = POKEDEX_CRYSTAL_DE.copy(
    gen2 = GEN2_DEX_GOLD_SILVER_ES,
)

/**
 * GEN2_DEX_CRYSTAL_CLEAR_V2_5_11 reads its fields from this table during initialization, so this
 * must stay above it.
 */
val GEN2_DEX_CRYSTAL_CLEAR_V2_6_0 = Gen2DexTables(
    baseData = 0x14 to 0x5698,
    dexEntryPointers = 0x15 to 0x7E03,
    dexEntryBanks = 0x15 to 0x7DDC,
    picPointers = 0x48 to 0x4000,
    unownPicPointers = 0x49 to 0x4000,
    picsBanks = 0x14 to 0x542D,
    palettes = 0x02 to 0x6A2C,
    itemDescriptions = 0x72 to 0x49D1,
    tmHmMoves = 0x04 to 0x4F8F,
    moveDescriptions = 0x0B to 0x4EA0,
    firstTm = 0xBF,
    tmItems = gen2TmItemsCrystal,
    textDict = 0x00 to 0x11FF,
)

// Same tables as v2.6.0 except for the move descriptions.
val GEN2_DEX_CRYSTAL_CLEAR_V2_5_11 = Gen2DexTables(
    baseData = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.baseData,
    dexEntryPointers = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.dexEntryPointers,
    dexEntryBanks = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.dexEntryBanks,
    picPointers = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.picPointers,
    unownPicPointers = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.unownPicPointers,
    picsBanks = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.picsBanks,
    palettes = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.palettes,
    itemDescriptions = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.itemDescriptions,
    tmHmMoves = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.tmHmMoves,
    moveDescriptions = 0x0B to 0x4E80,
    firstTm = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.firstTm,
    tmItems = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.tmItems,
    textDict = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0.textDict,
)

val POKEDEX_CRYSTAL_CLEAR_V2_6_0 = POKEDEX_CRYSTAL.copy(
    gen2 = GEN2_DEX_CRYSTAL_CLEAR_V2_6_0,
)

val POKEDEX_CRYSTAL_CLEAR_V2_5_11 = POKEDEX_CRYSTAL.copy(
    gen2 = GEN2_DEX_CRYSTAL_CLEAR_V2_5_11,
)

val GEN2_DEX_PRISM = Gen2DexTables(
    baseData = 0x14 to 0x5A0E,
    dexEntryPointers = 0x02 to 0x7B1B,
    dexEntryBanks = 0x00 to 0x081D,
    picPointers = 0x17 to 0x4000,
    unownPicPointers = 0x17 to 0x4000,
    picsBanks = 0x17 to 0x4000,
    palettes = 0x02 to 0x4C84,
    itemDescriptions = 0x11 to 0x4AF9,
    tmHmMoves = 0x04 to 0x53A4,
    moveDescriptions = 0x0B to 0x5704,
    firstTm = 0x101,
    tmItems = gen2TmItemsPrism,
    text = PRISM_TEXT,
    dexOrder = gen2DexOrderPrism,
    slotCount = 0x18,
    sgbPalette = true,
    speciesOffset = 0,
    corrinNameFix = 0xFD,
)

val POKEDEX_PRISM = POKEDEX_CRYSTAL.copy(
    categorySuffix = "Pok\u00e9mon",
    metric = true,
    speciesTableSize = 255,
    speciesCount = 253,
    dexSize = 253,
    gen2 = GEN2_DEX_PRISM,
    decimalSeparator = '.',
    imperialHeights = false,
)

private val polishedDexes = HashMap<String, PokedexTables>()
private val polishedDexesLock = Any()

/**
 * Unknown hashes return null and are never cached. The lock guards the HashMap, so concurrent
 * callers with the same hash build the tables once and all get the same instance.
 */
fun polishedCrystalPokedex(sha1: String): PokedexTables? = synchronized(polishedDexesLock) {
    val addrs = polishedCrystalAddrs[sha1] ?: return null
    polishedDexes.getOrPut(sha1) {
        // Each entry packs the bank in the high 16 bits and the address in the low 16 bits.
        fun at(i: Int) = (addrs[i] shr 16) to (addrs[i] and 0xffff)
        // For example, a packed entry of 0x00145A0E unpacks to bank 0x14 and address 0x5A0E. The
        // dex entry pointers and banks share entry 11, and the three picture fields share entry
        // 13.
        val tables = Gen2DexTables(
            baseData = at(15),
            dexEntryPointers = at(11),
            dexEntryBanks = at(11),
            picPointers = at(13),
            unownPicPointers = at(13),
            picsBanks = at(13),
            palettes = at(2),
            itemDescriptions = at(11),
            tmHmMoves = at(11),
            moveDescriptions = at(11),
            firstTm = 0x101,
            tmItems = gen2TmItemsPolishedCrystal,
            dexOrder = gen2DexOrderPolishedCrystal,
            slotCount = 34,
            speciesOffset = 0,
            addrs = addrs,
        )
        // Species and dex counts follow gen2DexOrderPolishedCrystal, so the two always match the
        // order list.
        POKEDEX_CRYSTAL.copy(
            categorySuffix = "Pok\u00e9mon",
            metric = true,
            speciesTableSize = 292,
            speciesCount = gen2DexOrderPolishedCrystal.size,
            dexSize = gen2DexOrderPolishedCrystal.size,
            gen2 = tables,
            decimalSeparator = '.',
            imperialHeights = false,
        )
    }
}

/**
 * This is true when either generation's tables are present.
 */
val PokedexTables.gameBoy: Boolean
    get() = gen1 != null || gen2 != null

// Picture gaps for specific species, per game.
private val GEN2_PICTURE_GAPS: Map<GameKind, Map<Int, IntArray>> = mapOf(
    GameKind.GOLD to mapOf(
        5 to intArrayOf(43, 28),
        6 to intArrayOf(39, 30, 42, 24, 36, 25),
        26 to intArrayOf(42, 20, 33, 20),
        78 to intArrayOf(36, 32),
        85 to intArrayOf(34, 17, 25, 16, 32, 22),
        148 to intArrayOf(39, 20),
        239 to intArrayOf(43, 42),
    ),
    GameKind.SILVER to mapOf(
        5 to intArrayOf(42, 27),
        6 to intArrayOf(33, 29, 6, 21, 3, 25, 6, 25, 2, 29),
        19 to intArrayOf(36, 31),
        26 to intArrayOf(29, 16),
        85 to intArrayOf(30, 18, 18, 25),
        141 to intArrayOf(48, 29, 25, 34),
    ),
    GameKind.CRYSTAL to mapOf(
        5 to intArrayOf(45, 27),
        6 to intArrayOf(39, 30, 42, 24, 36, 25),
        26 to intArrayOf(43, 20, 34, 20),
        141 to intArrayOf(48, 29, 25, 34),
        239 to intArrayOf(43, 42),
    ),
)

/**
 * This returns null when the game has no gap map or the species is not listed. Species are matched
 * by the exact number given.
 */
fun gen2PictureGaps(game: GameKind, species: Int): IntArray? =
    GEN2_PICTURE_GAPS[game]?.get(species)
