package com.garromex.app.companion.data

/**
 * Each bank gets its own 0x10000 block of flag ids; the 320 event bytes give 2560 flags, all below
 * 0x10000, so no bank id collides with an event flag.
 */
const val G1_MISSABLE_FLAG = 0x10000
const val G1_HIDDEN_ITEM_FLAG = 0x20000
const val G1_TRADE_FLAG = 0x30000
const val G1_BADGE_FLAG = 0x40000
/**
 * This value equals G1_MISSABLE_FLAG but is used only in the variable list, never as a flag id.
 */
const val G1_VAR_TEAM = 0x10000

private val YELLOW_GUIDE_RAM = Gen1GuideRam(
    eventFlags = 0xD746,
    eventBytes = 320,
    badges = 0xD355,
    missable = 0xD5A5,
    missableBytes = 32,
    hiddenItems = 0xD6EF,
    hiddenItemBytes = 14,
    trades = 0xD736,
    tradeBytes = 2,
    teamVar = 0xD714,
)

/**
 * Red and Blue share one layout, one byte above Yellow for every address except the bank sizes.
 */
private val RED_GUIDE_RAM = Gen1GuideRam(
    eventFlags = 0xD747,
    eventBytes = 320,
    badges = 0xD356,
    missable = 0xD5A6,
    missableBytes = 32,
    hiddenItems = 0xD6F0,
    hiddenItemBytes = 14,
    trades = 0xD737,
    tradeBytes = 2,
    teamVar = 0xD715,
)

private val BLUE_GUIDE_RAM = Gen1GuideRam(
    eventFlags = 0xD747,
    eventBytes = 320,
    badges = 0xD356,
    missable = 0xD5A6,
    missableBytes = 32,
    hiddenItems = 0xD6F0,
    hiddenItemBytes = 14,
    trades = 0xD737,
    tradeBytes = 2,
    teamVar = 0xD715,
)

private val GREEN_GUIDE_RAM = Gen1GuideRam(
    eventFlags = 0xD6C6,
    eventBytes = 320,
    badges = 0xD2D5,
    missable = 0xD525,
    missableBytes = 32,
    hiddenItems = 0xD66F,
    hiddenItemBytes = 14,
    trades = 0xD6B6,
    tradeBytes = 2,
    teamVar = 0xD694,
)

/**
 * Only badges and missable differ from Yellow, both by 0x4E.
 */
private val YELLOW_LEGACY_GUIDE_RAM = Gen1GuideRam(
    eventFlags = 0xD746,
    eventBytes = 320,
    badges = 0xD3A3,
    missable = 0xD5F3,
    missableBytes = 32,
    hiddenItems = 0xD6EF,
    hiddenItemBytes = 14,
    trades = 0xD736,
    tradeBytes = 2,
    teamVar = 0xD714,
)

// The randomizer's (trainer class, number) of each boss-table row. The tree holds no values for it,
// so it is empty and a shuffled cart's boss keeps its canonical party.
val G1_BOSS_TRAINERS: List<Pair<Int, Int>> = emptyList()

// Guide worlds per Kanto version, built from the generated wild and boss tables (lateinit while
// not in the tree) when first read, so this file's RAM layouts load without them.
val YELLOW_WORLD by lazy { Gen1World(G1Y_WILD_RAW, G1Y_BOSSES_RAW) }
val RED_WORLD by lazy { Gen1World(G1R_WILD_RAW, G1R_BOSSES_RAW) }
val BLUE_WORLD by lazy { Gen1World(G1B_WILD_RAW, G1B_BOSSES_RAW) }
val GREEN_WORLD by lazy { Gen1World(G1G_WILD_RAW, G1G_BOSSES_RAW) }
val YELLOW_LEGACY_WORLD by lazy { Gen1World(G1L_WILD_RAW, G1L_BOSSES_RAW) }

// GameGuide per Kanto version.
val GUIDE_YELLOW by lazy { YELLOW_WORLD.guide() }
val GUIDE_RED by lazy { RED_WORLD.guide() }
val GUIDE_BLUE by lazy { BLUE_WORLD.guide() }
val GUIDE_GREEN by lazy { GREEN_WORLD.guide() }
val GUIDE_YELLOW_LEGACY by lazy { YELLOW_LEGACY_WORLD.guide() }

// Localized releases reuse the English layout, shifted by their badge-address offset.
fun gen1GuideRam(cfg: Gen1Config): Gen1GuideRam? = when {
    cfg === GEN1_YELLOW || cfg === GEN1_YELLOW_GEN2_GRAPHICS -> YELLOW_GUIDE_RAM
    cfg === GEN1_YELLOW_LEGACY -> YELLOW_LEGACY_GUIDE_RAM
    // The offset is the localized badge address minus the English one, so it is negative when the
    // localized table sits lower.
    cfg === GEN1_YELLOW_DE || cfg === GEN1_YELLOW_FR || cfg === GEN1_YELLOW_IT || cfg === GEN1_YELLOW_ES ->
        YELLOW_GUIDE_RAM.shifted((cfg.badges - GEN1_YELLOW.badges).toInt())
    cfg === GEN1_RED || cfg === GEN1_RED_GEN2_GRAPHICS -> RED_GUIDE_RAM
    cfg === GEN1_BLUE -> BLUE_GUIDE_RAM
    cfg === GEN1_RED_DE || cfg === GEN1_RED_FR || cfg === GEN1_RED_IT || cfg === GEN1_RED_ES ->
        RED_GUIDE_RAM.shifted((cfg.badges - GEN1_RED.badges).toInt())
    cfg === GEN1_BLUE_DE || cfg === GEN1_BLUE_FR || cfg === GEN1_BLUE_IT || cfg === GEN1_BLUE_ES ->
        BLUE_GUIDE_RAM.shifted((cfg.badges - GEN1_BLUE.badges).toInt())
    // Configs are matched by identity, so an equal but separate config object falls through to
    // null.
    cfg === GEN1_GREEN_LANDAR -> GREEN_GUIDE_RAM
    else -> null
}

/** Reads the Gen 1 event flags, the missable/hidden-item/trade/badge banks and the team variable. */
fun readGen1Progress(r: MemoryReader, ram: Gen1GuideRam): SaveProgress = SaveProgress(
    flags = r.readCoreMemory(ram.eventFlags.toLong(), ram.eventBytes),
    vars = ByteArray(0),
    flagBanks = listOf(
        SaveBank(G1_MISSABLE_FLAG, 0, ram.missableBytes * 8) to
            r.readCoreMemory(ram.missable.toLong(), ram.missableBytes),
        SaveBank(G1_HIDDEN_ITEM_FLAG, 0, ram.hiddenItemBytes * 8) to
            r.readCoreMemory(ram.hiddenItems.toLong(), ram.hiddenItemBytes),
        SaveBank(G1_TRADE_FLAG, 0, ram.tradeBytes * 8) to
            r.readCoreMemory(ram.trades.toLong(), ram.tradeBytes),
        SaveBank(G1_BADGE_FLAG, 0, 8) to r.readCoreMemory(ram.badges.toLong(), 1),
    ),
    varBanks = listOf(
        SaveBank(G1_VAR_TEAM, 0, 1) to byteArrayOf(r.readCoreMemory(ram.teamVar.toLong(), 1)[0], 0),
    ),
)

/** Guide without events, using this world's bosses. */
private fun Gen1World.guide(): GameGuide = GameGuide(pages = emptyList(), verified = false, bosses = bosses, world = this)

/** Lowest map id sharing the area name of [map]; maps without a known area are returned unchanged. */
fun gen1Area(map: Int): Int {
    // Maps missing from the Yellow table are returned unchanged.
    val name = mapSecDataYellow[map]?.name ?: return map
    return yellowAreaFirst[name] ?: map
}

/** Area name -> lowest map id carrying that name. Built once, lazily. */
private val yellowAreaFirst: Map<String, Int> by lazy {
    // Sorting by id before grouping makes first() the lowest id; for example, maps 12 and 40 with
    // one name both resolve to 12.
    mapSecDataYellow.entries.sortedBy { it.key }
        .groupBy({ it.value.name }, { it.key })
        .mapValues { it.value.first() }
}
