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
