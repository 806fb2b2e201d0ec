package com.garromex.app.companion.data

/**
 * Per-version WRAM addresses and constants for a Gen 2 game.
 */
data class Gen2Config(
    val partyCount: Long,
    val partyMons: Long,
    val numItems: Long,
    val numKeyItems: Long,
    val numBalls: Long,
    val tmsHms: Long,
    val money: Long,
    val mapGroup: Long,
    val coords: Long = -1L,
    val backupMapGroup: Long,
    val battleMode: Long,
    val battleMon: Long,
    val enemyMon: Long,
    val otPartyCount: Long,
    val otPartyMons: Long,
    val curOTMon: Long,
    val playerGender: Long,
    val gameTime: Long,
    val dexCaught: Long,
    val dexSeen: Long,
    val menu2D: Long,
    val menuCursor: Long,
    val moveMenuType: Long,
    val tileMap: Long,
    /** Party menu action id (PARTYMENUACTION). */
    val partyMenuAction: Long = wramx(0x01, 0xD141),
    /** Current battle mon (CURBATTLEMON). */
    val curBattleMon: Long = wramx(0x01, 0xD0D4),
    /** Landmark id mapping. */
    val landmarks: Map<Int, Int>,

    // Per-version constants
    val genderRatios: IntArray,
    val tmItems: IntArray,

    val pokedex: PokedexTables? = null,

    val speciesCount: Int = 251,
    val itemsMax: Int = 20,
    val ballsMax: Int = 12,

    // Per-version bag layout.
    val keyItemsMax: Int = 25,
    val numPcItems: Long = -1L,
    val pcItemsMax: Int = 50,
    val tmBits: Boolean = false,
    // Mail item ids.
    val mailItems: Set<Int> = GEN2_MAIL_ITEMS,
    // Growth-rate table; null when not provided.
    val growthRates: IntArray? = null,

    /** Tile id that marks the selected menu row within the tile map. */
    val cursorTile: Int = 0xED,
    /** Enables the additional fields below. */
    val polished: Boolean = false,

    // Medicine and berry pockets; -1 when not present.
    val numMedicine: Long = -1L,
    val numBerries: Long = -1L,
    val medicineMax: Int = 0,
    val berriesMax: Int = 0,

    val polishedFaithful: Boolean = false,

    /** Optional language code; null when unspecified. */
    val language: Char? = null,

    /** Optional game code; null when unspecified. */
    val gameCode: String? = null,
    // Left columns of the battle and switch menus.
    val battleMenuLeft: Int = 9,
    val switchMenuLeft: Int = 12,

    /** WRAM address of the enemy's stat block. */
    val enemyStats: Long = 0xC6C1L,
)

// The per-version Gen 2 configs and the mail item ids: the tree holds no values for them, so, like
// the GBA NATIVE_* configs, they are declared and unset (reading one before it is set throws).
internal lateinit var GEN2_MAIL_ITEMS: Set<Int>
internal lateinit var GEN2_CRYSTAL: Gen2Config
internal lateinit var GEN2_CRYSTAL_DE: Gen2Config
internal lateinit var GEN2_CRYSTAL_FR: Gen2Config
internal lateinit var GEN2_CRYSTAL_IT: Gen2Config
internal lateinit var GEN2_CRYSTAL_ES: Gen2Config
internal lateinit var GEN2_GOLD: Gen2Config
internal lateinit var GEN2_SILVER: Gen2Config
internal lateinit var GEN2_GOLD_DE: Gen2Config
internal lateinit var GEN2_SILVER_DE: Gen2Config
internal lateinit var GEN2_GOLD_FR: Gen2Config
internal lateinit var GEN2_SILVER_FR: Gen2Config
internal lateinit var GEN2_GOLD_IT: Gen2Config
internal lateinit var GEN2_SILVER_IT: Gen2Config
internal lateinit var GEN2_GOLD_ES: Gen2Config
internal lateinit var GEN2_SILVER_ES: Gen2Config
internal lateinit var GEN2_CRYSTAL_CLEAR_V2_5_11: Gen2Config
internal lateinit var GEN2_CRYSTAL_CLEAR_V2_6_0: Gen2Config
internal lateinit var GEN2_CRYSTAL_LEGACY: Gen2Config

// The European releases, each language on its own config.
internal val GEN2_CRYSTAL_EU: List<Gen2Config> by lazy {
    listOf(GEN2_CRYSTAL_DE, GEN2_CRYSTAL_FR, GEN2_CRYSTAL_IT, GEN2_CRYSTAL_ES)
}
internal val GEN2_GOLD_SILVER_EU: List<Gen2Config> by lazy {
    listOf(GEN2_GOLD_DE, GEN2_SILVER_DE, GEN2_GOLD_FR, GEN2_SILVER_FR, GEN2_GOLD_IT, GEN2_SILVER_IT, GEN2_GOLD_ES, GEN2_SILVER_ES)
}

/** The Gen 2 config of the running game, set by the sampler once it has identified one. */
internal lateinit var activeGen2: Gen2Config
