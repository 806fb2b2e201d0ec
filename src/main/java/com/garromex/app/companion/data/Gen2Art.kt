/*
 * Extracts a Game Boy Color Gen 2 ROM's own graphics and font into image and TTF files, using the
 * per-build address table whose SHA-1 set holds the ROM's hash. extractTo is the entry point. It
 * resolves the table, then calls font, icons, holdIcons, townMap, player and balls in turn; each
 * maps (bank, address) pairs through off, reads 2bpp tiles through px and turns BGR555 colours
 * into ARGB through palette and rgb. Which branch icons and townMap take depends on which optional
 * fields the chosen Gen2ArtTables sets. A stamp holding the cache version and hash is written
 * last, so a finished extraction is skipped on later calls while a failed one is retried. prefetch
 * runs the whole job on a background task and only logs failures.
 */
package com.garromex.app.companion.data

import kotlin.math.max
import okio.Path

/**
 * Gen 2 art drawn out of the loaded ROM. Tiles are 2bpp and palettes are BGR555,
 * looked up per build by the ROM's SHA-1.
 */
object Gen2Art {
    /**
     * Paths are resolved under the directory given to extractTo. The ICONS entries are directories
     * that receive one <species>.png per species, the BALLS entries are directories that receive
     * ball-<item>.png files, and the FONT and HOLD_ICONS entries are single files.
     */
    const val CRYSTAL_BALLS = "gen2/crystal/balls"
    const val CRYSTAL_CLEAR_FONT = "gen2/crystal-clear-font.ttf"
    const val CRYSTAL_CLEAR_HOLD_ICONS = "gen2/crystal_clear/hold_icons.png"
    const val CRYSTAL_CLEAR_ICONS = "gen2/crystal_clear/pokemon"
    const val CRYSTAL_FONT = "gen2/crystal-font.ttf"
    const val CRYSTAL_HOLD_ICONS = "gen2/crystal/hold_icons.png"
    const val CRYSTAL_ICONS = "gen2/crystal/pokemon"
    const val CRYSTAL_LEGACY_FONT = "gen2/crystal-legacy-font.ttf"
    const val CRYSTAL_LEGACY_HOLD_ICONS = "gen2/crystal_legacy/hold_icons.png"
    const val CRYSTAL_LEGACY_ICONS = "gen2/crystal_legacy/pokemon"
    const val CRYSTAL_PLAYER = "player_chris"
    const val CRYSTAL_PLAYER_F = "player_kris"
    /**
     * Key, and so file name 253.png, under which icons() stores the egg image in its split and
     * default branches, one past the regular species range 1..251 those branches iterate.
     */
    const val EGG = 253
    const val GOLD_SILVER_BALLS = "gen2/gold_silver/balls"
    const val GOLD_SILVER_FONT = "gen2/gold-silver-font.ttf"
    const val GOLD_SILVER_HOLD_ICONS = "gen2/gold_silver/hold_icons.png"
    const val GOLD_SILVER_ICONS = "gen2/gold_silver/pokemon"
    const val GOLD_SILVER_PLAYER = "player_gold_silver"
    const val POLISHED_FONT = "gen2/polished-crystal-font.ttf"
    const val POLISHED_HOLD_ICONS = "gen2/polished_crystal/hold_icons.png"
    const val POLISHED_ICONS = "gen2/polished_crystal/pokemon"
    const val PRISM_FONT = "gen2/prism-font.ttf"
    const val PRISM_HOLD_ICONS = "gen2/prism/hold_icons.png"
    const val PRISM_ICONS = "gen2/prism/pokemon"
    /**
     * Species number whose icon, in the iconBanks branch of icons(), is read from the separate
     * unownIcons pointer table instead of the main one.
     */
    private const val UNOWN = 201

    //bumped whenever the extracted output changes, so old caches get rebuilt
    private const val VERSION = 9

    /**
     * Each name becomes regionmap/<name>.png, and extractTo writes position i from townMaps[i] of
     * the same table, so each array must list its maps in the order and number of that table's
     * townMaps.
     */
    val CRYSTAL_TOWN_MAPS = arrayOf("crystal_johto", "crystal_kanto")
    val CRYSTAL_LEGACY_TOWN_MAPS = arrayOf("crystal_legacy_johto", "crystal_legacy_kanto")
    val GOLD_SILVER_TOWN_MAPS = arrayOf("gold_silver_johto", "gold_silver_kanto")
    val POLISHED_TOWN_MAPS = arrayOf("polished_crystal_johto", "polished_crystal_kanto", "polished_crystal_orange")
    /**
     * Paired by position with the three playerSprites entries of the Polished Crystal tables;
     * player() draws entry g with palette playerPalFrom + g, which here is 0 + g.
     */
    val POLISHED_PLAYERS = arrayOf("player_polished_chris", "player_polished_kris", "player_polished_crys")
    val CRYSTAL_CLEAR_TOWN_MAPS = arrayOf("crystal_clear_johto", "crystal_clear_kanto")
    val PRISM_TOWN_MAPS = arrayOf("prism_naljo", "prism_rijon", "prism_johto", "prism_kanto", "prism_sevii", "prism_tunod")

    //font, one character per 8-byte tile
    private val CHARS: Map<Int, Char> = buildMap {
        // Letters sit at consecutive codes, e.g. 'C' at 0x82 and 'c' at 0xA2; font() reads each
        // glyph (code - 0x80) * 8 bytes past the font address.
        for (i in 0..25) {
            put(0x80 + i, 'A' + i)
            put(0xA0 + i, 'a' + i)
        }
        // Digits run 0xF6..0xFF, so '9' takes code 0xFF.
        for (i in 0..9) put(0xF6 + i, '0' + i)
        // None of these codes overlaps a letter or digit code, so adding them last replaces
        // nothing.
        putAll(
            mapOf(
                0x9A to '(', 0x9B to ')', 0x9C to ':', 0x9D to ';', 0x9E to '[', 0x9F to ']',
                0xC0 to 'Ä', 0xC1 to 'Ö', 0xC2 to 'Ü', 0xC3 to 'ä', 0xC4 to 'ö', 0xC5 to 'ü',
                0xE0 to '\'', 0xE3 to '-', 0xE6 to '?', 0xE7 to '!', 0xE8 to '.', 0xE9 to '&',
                0xEA to 'é', 0xEB to '→', 0xEC to '▷', 0xED to '▶', 0xEE to '▼', 0xEF to '♂',
                0xF0 to '¥', 0xF1 to '×', 0xF3 to '/', 0xF4 to ',', 0xF5 to '♀',
            ),
        )
    }

    /**
     * europeChars drops CHARS codes 0xBA..0xDF (which removes the 0xC0..0xC5 entries) and adds the
     * charset's glyphs for 0xBA..0xE5. Map plus lets the right side win, so the charset's entries
     * at 0xE0 and 0xE3 replace '\'' and '-'. The French tables read this while the object
     * initialises, so CHARS must stay declared above them.
     */
    internal val CHARS_DF: Map<Int, Char> by lazy { europeChars(Gen1Charset.DF) }

    /**
     * Same merge with the IS charset, used by the Italian and Spanish tables and by chars() for
     * languages 'I' and 'S'.
     */
    internal val CHARS_IS: Map<Int, Char> by lazy { europeChars(Gen1Charset.IS) }

    //the base set with its accented range swapped for the European charset's
    private fun europeChars(set: Gen1Charset) =
        (CHARS.filterNot { it.key in 0xBA..0xDF } + set.glyphs.filterKeys { it in 0xBA..0xE5 })

    /** Where one ROM build keeps its art; addresses are (bank, address) pairs. */
    class Gen2ArtTables(
        val name: String,
        /** Which ROMs these tables belong to. */
        val sha1s: Set<String>,
        /** address of the alphabet tile ($80 = 'A') */
        val font: Pair<Int, Int>,
        val fontPath: String,
        val icons: Pair<Int, Int>,
        val monMenuIcons: Pair<Int, Int>?,
        val eggIcon: Int,
        val heldItemIcons: Pair<Int, Int>,
        val partyMenuObPals: Pair<Int, Int>,
        val iconsDir: String,
        val holdIconsPath: String,
        val townMapGfx: Pair<Int, Int>,
        val townMaps: List<Pair<Int, Int>>,
        val townMapPalMap: Pair<Int, Int>,
        val pokegearPals: Pair<Int, Int>,
        val townMapPaths: List<String>,
        val playerSprites: List<Pair<Int, Int>>,
        val objectPals: Pair<Int, Int>,
        val playerPaths: List<String>,
        /** icon banks for species below 128 and from 128 on */
        val iconBanks: Pair<Int, Int>? = null,
        /** (pointer table, bank) of the Unown icon */
        val unownIcons: Pair<Pair<Int, Int>, Int>? = null,
        val iconPalettes: Pair<Int, Int>? = null,
        /** 3-byte (bank, address) pointers, one per species */
        val iconFarPointers: Pair<Int, Int>? = null,
        val iconPalIndex: Pair<Int, Int>? = null,
        val iconObjPals: Pair<Int, Int>? = null,
        val speciesCount: Int = 251,
        val townMapsLz: Boolean = false,
        val townMapPalCount: Int = 6,
        val chars: Map<Int, Char>? = null,
        val minis: Pair<Int, Int>? = null,
        val monPalettes: Pair<Int, Int>? = null,
        val townMapFlips: Boolean = false,
        /** tiles from here on always take palette 0 */
        val townMapPal0From: Int = 96,
        val playerLz: Boolean = false,
        val playerPalFrom: Int = 8,
        val iconBankSplit: Triple<Int, Int, Int>? = null,   //(low bank, high bank, split)
        val iconPalNibbles: Pair<Int, Int>? = null,
        val ballGfx: Pair<Int, Int>? = null,
        /** (item id, palette) byte pairs, ended by item $FF */
        val ballColors: Pair<Int, Int>? = null,
        val battleObjectPals: Pair<Int, Int>? = null,
        val ballsDir: String? = null,
        val card: Gen2TrainerCard.Tables? = null,
    )

    /**
     * Three hashes share these addresses. Every Pair in the tables is (bank, address in the
     * 0x4000..0x7FFF window), and off() turns it into a file offset: townMapPalMap 36 to 0x5F4B
     * gives 36 * 0x4000 + 0x1F4B = 0x91F4B.
     */
    val CRYSTAL = crystalArt(
        sha1s = setOf(
            "f4cd194bdee0d04ca4eac29e09b8e4e9d818c133",
            "f2f52230b536214ef7c9924f483392993e226cfb",
            "a0fc810f1d4e124434f7be2c989ab5b5892ddf36",
        ),
        townMaps = listOf(36 to 0x5FFF, 36 to 0x6168),
        townMapPalMap = 36 to 0x5F4B,
        ballGfx = 33 to 0x515E, ballColors = 51 to 0x526C,
        card = Gen2TrainerCard.CRYSTAL_TABLES,
    )

    /**
     * No chars is given, so font() falls back to the base CHARS set.
     */
    val CRYSTAL_DE = crystalArt(
        sha1s = setOf("accb584293ba056152f1fd908439b019017ff2fe"),
        townMaps = listOf(36 to 0x601E, 36 to 0x6187),
        townMapPalMap = 36 to 0x5F6A,
        ballGfx = 33 to 0x515D,
        ballColors = 51 to 0x526E,
        card = Gen2TrainerCard.CRYSTAL_DE_TABLES,
    )

    /**
     * French builds use the DF charset for glyph lookup.
     */
    val CRYSTAL_FR = crystalArt(
        sha1s = setOf("c055992b16b7399c687647725cdd1f4f13a2f75c"),
        townMaps = listOf(36 to 0x6016, 36 to 0x617F),
        townMapPalMap = 36 to 0x5F62,
        ballGfx = 33 to 0x515D,
        ballColors = 51 to 0x526B,
        card = Gen2TrainerCard.CRYSTAL_FR_TABLES,
        chars = CHARS_DF,
    )

    val CRYSTAL_IT = crystalArt(
        sha1s = setOf("6cee05e5b95beeae74b8365ad18ec4a07a8c4af8"),
        townMaps = listOf(36 to 0x6012, 36 to 0x617B),
        townMapPalMap = 36 to 0x5F5E,
        ballGfx = 33 to 0x515D,
        ballColors = 51 to 0x526F,
        card = Gen2TrainerCard.CRYSTAL_IT_TABLES,
        chars = CHARS_IS,
    )

    val CRYSTAL_ES = crystalArt(
        sha1s = setOf("889a06fc0bb863666865aa69def0adf97945ac2a"),
        townMaps = listOf(36 to 0x6028, 36 to 0x6191),
        townMapPalMap = 36 to 0x5F74,
        ballGfx = 33 to 0x515D,
        ballColors = 51 to 0x526C,
        card = Gen2TrainerCard.CRYSTAL_ES_TABLES,
        chars = CHARS_IS,
    )

    /**
     * iconBankSplit and iconPalNibbles send this table down the split branch of icons(). It has no
     * ballGfx, ballsDir or card, so extractTo writes no ball images and no trainer card for it.
     */
    val CRYSTAL_LEGACY = Gen2ArtTables(
        name = "crystal_legacy",
        sha1s = setOf(
            "74a6727e4406c35bc2d4f81347a5c5fdb8970663",
        ),
        font = 62 to 0x4000,
        fontPath = CRYSTAL_LEGACY_FONT,
        icons = 35 to 0x6E51,
        monMenuIcons = 35 to 0x6C58,
        eggIcon = 0xFC,
        heldItemIcons = 35 to 0x6B7F,
        partyMenuObPals = 2 to 0x7B26,
        iconsDir = CRYSTAL_LEGACY_ICONS,
        holdIconsPath = CRYSTAL_LEGACY_HOLD_ICONS,
        townMapGfx = 62 to 0x4AB0,
        townMaps = listOf(36 to 0x60D2, 36 to 0x63A4),
        townMapPalMap = 36 to 0x601E,
        pokegearPals = 2 to 0x7BCE,
        townMapPaths = CRYSTAL_LEGACY_TOWN_MAPS.map { "regionmap/$it.png" },
        playerSprites = listOf(48 to 0x4000, 49 to 0x7A40),
        objectPals = 2 to 0x790E,
        playerPaths = listOf("regionmap/player_chris.png", "regionmap/player_kris.png"),
        iconBankSplit = Triple(0x75, 0x76, 129),
        iconPalNibbles = 35 to 0x6D53,
    )

    /**
     * This table sets none of minis, iconFarPointers, iconBanks or iconBankSplit, so icons() takes
     * its default branch through the monMenuIcons index table. All the ball fields are present, so
     * balls() runs.
     */
    val GOLD = Gen2ArtTables(
        name = "gold_silver",
        sha1s = setOf("d8b8a3600a465308c9953dfa04f0081c05bdcb94"),
        font = 62 to 0x42F2,
        fontPath = GOLD_SILVER_FONT,
        icons = 35 to 0x6A70,
        monMenuIcons = 35 to 0x6975,
        eggIcon = 0x1C,
        heldItemIcons = 35 to 0x68DB,
        partyMenuObPals = 2 to 0x7AC6,
        iconsDir = GOLD_SILVER_ICONS,
        holdIconsPath = GOLD_SILVER_HOLD_ICONS,
        townMapGfx = 62 to 0x4C92,
        townMaps = listOf(36 to 0x5F52, 36 to 0x60BB),
        townMapPalMap = 36 to 0x5EAC,
        pokegearPals = 2 to 0x7B6E,
        townMapPaths = GOLD_SILVER_TOWN_MAPS.map { "regionmap/$it.png" },
        playerSprites = listOf(48 to 0x4000),
        objectPals = 2 to 0x78AE,
        playerPaths = listOf("regionmap/player_gold_silver.png"),
        ballGfx = 33 to 0x515A,
        ballColors = 51 to 0x51B1,
        battleObjectPals = 2 to 0x5C09,
        ballsDir = GOLD_SILVER_BALLS,
        card = Gen2TrainerCard.GOLD_SILVER_TABLES,
    )

    //Silver shares Gold's art pointers except for the party icons
    val SILVER = Gen2ArtTables(
        name = GOLD.name,
        sha1s = setOf("49b163f7e57702bc939d642a18f591de55d92dae"),
        font = GOLD.font,
        fontPath = GOLD.fontPath,
        icons = 35 to 0x6A56,
        monMenuIcons = 35 to 0x695B,
        eggIcon = GOLD.eggIcon,
        heldItemIcons = 35 to 0x68C1,
        partyMenuObPals = GOLD.partyMenuObPals,
        iconsDir = GOLD.iconsDir,
        holdIconsPath = GOLD.holdIconsPath,
        townMapGfx = GOLD.townMapGfx,
        townMaps = GOLD.townMaps,
        townMapPalMap = GOLD.townMapPalMap,
        pokegearPals = GOLD.pokegearPals,
        townMapPaths = GOLD.townMapPaths,
        playerSprites = GOLD.playerSprites,
        objectPals = GOLD.objectPals,
        playerPaths = GOLD.playerPaths,
        ballGfx = GOLD.ballGfx,
        ballColors = GOLD.ballColors,
        battleObjectPals = GOLD.battleObjectPals,
        ballsDir = GOLD.ballsDir,
        card = GOLD.card,
    )

    /**
     * Same layout as Gold apart from the icon, town map and ball addresses and the trainer card
     * tables. It leaves chars null, so font() uses CHARS.
     */
    val GOLD_DE = Gen2ArtTables(
        name = GOLD.name,
        sha1s = setOf("9254195d461ea942eaaa08cc4b83de3cf82aea0d"),
        font = GOLD.font,
        fontPath = GOLD.fontPath,
        icons = 35 to 0x6A72,
        monMenuIcons = 35 to 0x6977,
        eggIcon = GOLD.eggIcon,
        heldItemIcons = 35 to 0x68DD,
        partyMenuObPals = GOLD.partyMenuObPals,
        iconsDir = GOLD.iconsDir,
        holdIconsPath = GOLD.holdIconsPath,
        townMapGfx = GOLD.townMapGfx,
        townMaps = listOf(36 to 0x5F84, 36 to 0x60ED),
        townMapPalMap = 36 to 0x5EDE,
        pokegearPals = GOLD.pokegearPals,
        townMapPaths = GOLD.townMapPaths,
        playerSprites = GOLD.playerSprites,
        objectPals = GOLD.objectPals,
        playerPaths = GOLD.playerPaths,
        ballGfx = 33 to 0x5159,
        ballColors = 51 to 0x51B2,
        battleObjectPals = GOLD.battleObjectPals,
        ballsDir = GOLD.ballsDir,
        card = Gen2TrainerCard.GOLD_SILVER_DE_TABLES,
    )

    /**
     * Copies GOLD_DE apart from the three icon addresses.
     */
    val SILVER_DE = Gen2ArtTables(
        name = GOLD_DE.name,
        sha1s = setOf("8ecc58d621faaedf2a934bd2583d527220df7bb9"),
        font = GOLD_DE.font,
        fontPath = GOLD_DE.fontPath,
        icons = 35 to 0x6A58,
        monMenuIcons = 35 to 0x695D,
        eggIcon = GOLD_DE.eggIcon,
        heldItemIcons = 35 to 0x68C3,
        partyMenuObPals = GOLD_DE.partyMenuObPals,
        iconsDir = GOLD_DE.iconsDir,
        holdIconsPath = GOLD_DE.holdIconsPath,
        townMapGfx = GOLD_DE.townMapGfx,
        townMaps = GOLD_DE.townMaps,
        townMapPalMap = GOLD_DE.townMapPalMap,
        pokegearPals = GOLD_DE.pokegearPals,
        townMapPaths = GOLD_DE.townMapPaths,
        playerSprites = GOLD_DE.playerSprites,
        objectPals = GOLD_DE.objectPals,
        playerPaths = GOLD_DE.playerPaths,
        ballGfx = GOLD_DE.ballGfx,
        ballColors = GOLD_DE.ballColors,
        battleObjectPals = GOLD_DE.battleObjectPals,
        ballsDir = GOLD_DE.ballsDir,
        card = GOLD_DE.card,
    )

    /**
     * Arguments in order: hash; icons, monMenuIcons and heldItemIcons addresses in bank 35; the
     * two town maps and their palette map in bank 36; the ball colour table in bank 51; card
     * tables; charset. Gold and Silver of one language differ only in the three icon addresses.
     */
    val GOLD_FR = goldSilverEu("c147c0d8c2b71b7628a7233436f5c052b5b17081", 0x6A72, 0x6977, 0x68DD, 0x5F79, 0x60E2, 0x5ED3, 0x51AF, Gen2TrainerCard.GOLD_SILVER_FR_TABLES, CHARS_DF)
    val SILVER_FR = goldSilverEu("a4a7e8079b7a53e4d9ef43382bbb1090b9d45d1a", 0x6A58, 0x695D, 0x68C3, 0x5F79, 0x60E2, 0x5ED3, 0x51AF, Gen2TrainerCard.GOLD_SILVER_FR_TABLES, CHARS_DF)
    val GOLD_IT = goldSilverEu("032608fe8947b627584a4a0eccc7bf9ad3588426", 0x6A6E, 0x6973, 0x68D9, 0x5F6C, 0x60D5, 0x5EC6, 0x51B3, Gen2TrainerCard.GOLD_SILVER_IT_TABLES, CHARS_IS)
    val SILVER_IT = goldSilverEu("c9eca9d0a837beb9137bb7d779e469c54e9f8d77", 0x6A54, 0x6959, 0x68BF, 0x5F6C, 0x60D5, 0x5EC6, 0x51B3, Gen2TrainerCard.GOLD_SILVER_IT_TABLES, CHARS_IS)
    val GOLD_ES = goldSilverEu("162ea54c6a3cff374642e6dd842f9bffac847e7b", 0x6A6E, 0x6973, 0x68D9, 0x5F89, 0x60F2, 0x5EE3, 0x51B0, Gen2TrainerCard.GOLD_SILVER_ES_TABLES, CHARS_IS)
    val SILVER_ES = goldSilverEu("05bd978ab2cb104b0aff3f696896e30885203a18", 0x6A54, 0x6959, 0x68BF, 0x5F89, 0x60F2, 0x5EE3, 0x51B0, Gen2TrainerCard.GOLD_SILVER_ES_TABLES, CHARS_IS)

    //European Gold/Silver: German tables with their own icon, town map and ball colour addresses
    private fun goldSilverEu(
        sha1: String, icons: Int, monMenuIcons: Int, heldItemIcons: Int,
        townMap0: Int, townMap1: Int, townMapPalMap: Int, ballColors: Int, card: Gen2TrainerCard.Tables,
        chars: Map<Int, Char>,
    ) = Gen2ArtTables(
        name = GOLD_DE.name,
        sha1s = setOf(sha1),
        font = GOLD_DE.font,
        fontPath = GOLD_DE.fontPath,
        icons = 35 to icons,
        monMenuIcons = 35 to monMenuIcons,
        eggIcon = GOLD_DE.eggIcon,
        heldItemIcons = 35 to heldItemIcons,
        partyMenuObPals = GOLD_DE.partyMenuObPals,
        iconsDir = GOLD_DE.iconsDir,
        holdIconsPath = GOLD_DE.holdIconsPath,
        townMapGfx = GOLD_DE.townMapGfx,
        townMaps = listOf(36 to townMap0, 36 to townMap1),
        townMapPalMap = 36 to townMapPalMap,
        pokegearPals = GOLD_DE.pokegearPals,
        townMapPaths = GOLD_DE.townMapPaths,
        playerSprites = GOLD_DE.playerSprites,
        objectPals = GOLD_DE.objectPals,
        playerPaths = GOLD_DE.playerPaths,
        chars = chars,
        ballGfx = GOLD_DE.ballGfx,
        ballColors = 51 to ballColors,
        battleObjectPals = GOLD_DE.battleObjectPals,
        ballsDir = GOLD_DE.ballsDir,
        card = card,
    )

    /**
     * Every build made here shares these fixed addresses. battleObjectPals and ballsDir are set
     * only when ballGfx is given, so without it balls() returns nothing and extractTo writes no
     * balls.
     */
    private fun crystalArt(
        sha1s: Set<String>,
        townMaps: List<Pair<Int, Int>>,
        townMapPalMap: Pair<Int, Int>,
        ballGfx: Pair<Int, Int>? = null,
        ballColors: Pair<Int, Int>? = null,
        card: Gen2TrainerCard.Tables? = null,
        chars: Map<Int, Char>? = null,
    ) = Gen2ArtTables(
        name = "crystal",
        sha1s = sha1s,
        font = 62 to 0x4200,
        fontPath = CRYSTAL_FONT,
        icons = 35 to 0x6BBF,
        monMenuIcons = 35 to 0x6AC4,
        eggIcon = 0x1C,
        heldItemIcons = 35 to 0x69F7,
        partyMenuObPals = 2 to 0x7681,
        iconsDir = CRYSTAL_ICONS,
        holdIconsPath = CRYSTAL_HOLD_ICONS,
        townMapGfx = 62 to 0x4BA0,
        townMaps = townMaps,
        townMapPalMap = townMapPalMap,
        pokegearPals = 2 to 0x7729,
        townMapPaths = CRYSTAL_TOWN_MAPS.map { "regionmap/$it.png" },
        playerSprites = listOf(48 to 0x4000, 49 to 0x7A40),
        objectPals = 2 to 0x7469,
        playerPaths = listOf("regionmap/player_chris.png", "regionmap/player_kris.png"),
        ballGfx = ballGfx,
        ballColors = ballColors,
        battleObjectPals = ballGfx?.let { 2 to 0x579C },
        ballsDir = ballGfx?.let { CRYSTAL_BALLS },
        card = card,
        chars = chars,
    )

    /**
     * monMenuIcons is null and iconBanks is set, so icons() takes the iconBanks branch. Both
     * player lists are empty, so extractTo writes no player sprites.
     */
    val CRYSTAL_CLEAR_V2_6_0 = Gen2ArtTables(
        name = "crystal_clear",
        sha1s = setOf(
            "84d5c4924c3f1f3fc690669148b7e392948fb23d",
            "53318503464627946c85cbc12392203174f33cf8",
        ),
        font = 62 to 0x4200,
        fontPath = CRYSTAL_CLEAR_FONT,
        icons = 35 to 0x7019,
        monMenuIcons = null,
        eggIcon = 0xFD,
        heldItemIcons = 56 to 0x7459,
        partyMenuObPals = 2 to 0x7853,
        iconsDir = CRYSTAL_CLEAR_ICONS,
        holdIconsPath = CRYSTAL_CLEAR_HOLD_ICONS,
        townMapGfx = 62 to 0x53A0,
        townMaps = listOf(36 to 0x60A5, 36 to 0x620E),
        townMapPalMap = 36 to 0x602D,
        pokegearPals = 2 to 0x799B,
        townMapPaths = CRYSTAL_CLEAR_TOWN_MAPS.map { "regionmap/$it.png" },
        playerSprites = emptyList(),
        objectPals = 2 to 0x7469,
        playerPaths = emptyList(),
        iconBanks = 27 to 29,
        unownIcons = (35 to 0x7215) to 71,
        iconPalettes = 2 to 0x622C,
    )

    /**
     * Reuses CRYSTAL_CLEAR_V2_6_0 apart from the hashes, the two icon banks and the Unown icon
     * bank.
     */
    val CRYSTAL_CLEAR_V2_5_11 = Gen2ArtTables(
        name = CRYSTAL_CLEAR_V2_6_0.name,
        sha1s = setOf(
            "a1c4da6b0057c98fe4ebea45d6812a484fc69abd",
            "6fbf204ec62e7f95daf84919a93c941efce137b0",
        ),
        font = CRYSTAL_CLEAR_V2_6_0.font,
        fontPath = CRYSTAL_CLEAR_V2_6_0.fontPath,
        icons = CRYSTAL_CLEAR_V2_6_0.icons,
        monMenuIcons = CRYSTAL_CLEAR_V2_6_0.monMenuIcons,
        eggIcon = CRYSTAL_CLEAR_V2_6_0.eggIcon,
        heldItemIcons = CRYSTAL_CLEAR_V2_6_0.heldItemIcons,
        partyMenuObPals = CRYSTAL_CLEAR_V2_6_0.partyMenuObPals,
        iconsDir = CRYSTAL_CLEAR_V2_6_0.iconsDir,
        holdIconsPath = CRYSTAL_CLEAR_V2_6_0.holdIconsPath,
        townMapGfx = CRYSTAL_CLEAR_V2_6_0.townMapGfx,
        townMaps = CRYSTAL_CLEAR_V2_6_0.townMaps,
        townMapPalMap = CRYSTAL_CLEAR_V2_6_0.townMapPalMap,
        pokegearPals = CRYSTAL_CLEAR_V2_6_0.pokegearPals,
        townMapPaths = CRYSTAL_CLEAR_V2_6_0.townMapPaths,
        playerSprites = CRYSTAL_CLEAR_V2_6_0.playerSprites,
        objectPals = CRYSTAL_CLEAR_V2_6_0.objectPals,
        playerPaths = CRYSTAL_CLEAR_V2_6_0.playerPaths,
        iconBanks = 28 to 30,
        unownIcons = (35 to 0x7215) to 65,
        iconPalettes = CRYSTAL_CLEAR_V2_6_0.iconPalettes,
    )

    /**
     * iconFarPointers routes icons() through its far-pointer branch over species 1..254.
     * townMapsLz makes townMap() decompress each map, and townMapPalCount 8 reads eight Pokégear
     * palettes.
     */
    val PRISM = Gen2ArtTables(
        name = "prism",
        sha1s = setOf("752076692ae3387cf426ce5f51a98c6b60e8df6a"),
        font = 61 to 0x720D,
        fontPath = PRISM_FONT,
        icons = 28 to 0x77CE,
        monMenuIcons = null,
        eggIcon = 0xFD,
        heldItemIcons = 35 to 0x7EBA,
        partyMenuObPals = 2 to 0x6079,
        iconsDir = PRISM_ICONS,
        holdIconsPath = PRISM_HOLD_ICONS,
        townMapGfx = 65 to 0x4210,
        townMaps = listOf(
            35 to 0x5181, 35 to 0x5252, 35 to 0x5340,
            35 to 0x541F, 35 to 0x54F1, 35 to 0x5539,
        ),
        townMapPalMap = 35 to 0x5151,
        pokegearPals = 2 to 0x6129,
        townMapPaths = PRISM_TOWN_MAPS.map { "regionmap/$it.png" },
        playerSprites = emptyList(),
        objectPals = 2 to 0x6079,
        playerPaths = emptyList(),
        iconFarPointers = 28 to 0x77CE,
        iconPalIndex = 35 to 0x7BEB,
        iconObjPals = 2 to 0x6079,
        speciesCount = 254,
        townMapsLz = true,
        townMapPalCount = 8,
    )

    /**
     * Polished Crystal's own charset. Letters sit at the same codes as in CHARS, but digits are at
     * 0xE0..0xE9 and the punctuation is laid out differently.
     */
    private val POLISHED_CHARS = buildMap {
        for (i in 0..25) {
            put(0x80 + i, 'A' + i)
            put(0xA0 + i, 'a' + i)
        }
        // Digits take 0xE0..0xE9, so they never reach the 0xEA..0xF0 symbols set below.
        for (i in 0..9) put(0xE0 + i, '0' + i)
        "().,?!".forEachIndexed { i, c -> put(0x9A + i, c) }
        "“”-:♂♀'".forEachIndexed { i, c -> put(0xBA + i, c) }
        "éÉáêíó¿¡".forEachIndexed { i, c -> put(0xC8 + i, c) }
        // Added last, so a code here would replace an earlier entry, but none of these codes is
        // used above.
        putAll(
            mapOf(
                0xD5 to '№', 0xD8 to '&', 0xD9 to '♪', 0xDA to '♥',
                0xDB to '×', 0xDC to '/', 0xDD to '%', 0xDE to '+',
                0xEA to '¥', 0xEB to '…', 0xEC to '★',
                0xED to '▼', 0xEE to '▲', 0xEF to '◀', 0xF0 to '▶',
            )
        )
    }

    /** Polished Crystal's art addresses per build SHA-1, (bank shl 16 or address) each; the tree
     *  holds none of them, so it is empty and no Polished Crystal build extracts its art. */
    internal val polishedCrystalAddrs: Map<String, IntArray> = emptyMap()

    /**
     * Builds one table per polishedCrystalAddrs entry. Index use: 0 font, 1 icons and minis, 2
     * monPalettes, 3 held items, 4 party palettes, 5 town map graphics, 6..8 the three maps, 9
     * palette map, 10 Pokégear palettes, 16 object palettes, 17..19 player sprites. Each array
     * therefore needs at least 20 ints.
     */
    private val POLISHED_CRYSTAL = polishedCrystalAddrs.map { (sha1, a) ->
        //each entry packs a (bank, address) pair as bank shl 16 or address
        fun at(i: Int): Pair<Int, Int> = a[i] shr 16 to (a[i] and 0xFFFF)
        // at() unpacks a packed value, e.g. 0x00245FFF gives bank 0x24 (36) and address 0x5FFF.
        // Setting minis sends icons() into its first branch and also switches townMap's graphics
        // decompression to polished mode.
        Gen2ArtTables(
            name = "polished_crystal",
            sha1s = setOf(sha1),
            font = at(0),
            fontPath = POLISHED_FONT,
            icons = at(1),
            monMenuIcons = null,
            eggIcon = 0,
            heldItemIcons = at(3),
            partyMenuObPals = at(4),
            iconsDir = POLISHED_ICONS,
            holdIconsPath = POLISHED_HOLD_ICONS,
            townMapGfx = at(5),
            townMaps = listOf(at(6), at(7), at(8)),
            townMapPalMap = at(9),
            pokegearPals = at(10),
            townMapPaths = POLISHED_TOWN_MAPS.map { "regionmap/$it.png" },
            playerSprites = listOf(at(17), at(18), at(19)),
            objectPals = at(16),
            playerPaths = POLISHED_PLAYERS.map { "regionmap/$it.png" },
            townMapPalCount = 8,
            chars = POLISHED_CHARS,
            minis = at(1),
            monPalettes = at(2),
            townMapFlips = true,
            townMapPal0From = 64,
            playerLz = true,
            playerPalFrom = 0,
        )
    }

    /**
     * extractTo takes the first table whose sha1s holds the hash, so if two sets overlapped, the
     * earlier entry here would win.
     */
    private val GAMES = listOf(
        CRYSTAL, CRYSTAL_DE, CRYSTAL_FR, CRYSTAL_IT, CRYSTAL_ES,
        GOLD, SILVER, GOLD_DE, SILVER_DE, GOLD_FR, SILVER_FR, GOLD_IT, SILVER_IT, GOLD_ES, SILVER_ES,
        CRYSTAL_CLEAR_V2_6_0, CRYSTAL_CLEAR_V2_5_11, PRISM, CRYSTAL_LEGACY,
    ) + POLISHED_CRYSTAL

    //items that have their own ball picture; everything else uses ball--1
    private val CRYSTAL_BALL_COLOURED = setOf(1, 2, 4, 5, 157, 159, 160, 161, 164, 165, 166)

    /**
     * Polished takes priority over language. Otherwise romLanguage 'F' selects CHARS_DF, 'I' or
     * 'S' selects CHARS_IS, and any other value selects CHARS.
     */
    internal fun chars(polished: Boolean): Map<Int, Char> = when {
        polished -> POLISHED_CHARS
        romLanguage == 'F' -> CHARS_DF
        romLanguage == 'I' || romLanguage == 'S' -> CHARS_IS
        else -> CHARS
    }

    /**
     * Masks the sign so bytes read 0..255; 0xF6, stored as -10, reads as 246.
     */
    private fun u8(b: ByteArray, o: Int) = b[o].toInt() and 0xFF

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    private fun u16(b: ByteArray, o: Int) = u8(b, o) or (u8(b, o + 1) shl 8)

    //BGR555 to opaque ARGB
    private fun rgb(rom: ByteArray, o: Int): Int {
        // Red sits in bits 0..4, green in bits 5..9 and blue in bits 10..14; bit 15 is ignored.
        val c = u16(rom, o)
        // Widens 5 bits to 8 by copying the top bits into the low ones, so 31 becomes 255, 16
        // becomes 132 and 0 stays 0.
        fun ch(v: Int) = (v and 0x1F).let { (it shl 3) or (it shr 2) }
        // Forces alpha to 0xFF. For example, 0x001F gives 0xFFFF0000 (pure red) and 0x7C00 gives
        // 0xFF0000FF.
        return 0xFF000000.toInt() or (ch(c) shl 16) or (ch(c shr 5) shl 8) or ch(c shr 10)
    }

    private fun palette(rom: ByteArray, at: Pair<Int, Int>, index: Int = 0): IntArray {
        // Each palette is four 2-byte colours, 8 bytes in all, so index 3 starts 24 bytes into the
        // table.
        val o = off(at.first, at.second) + index * 8
        return IntArray(4) { rgb(rom, o + it * 2) }
    }

    //2bpp pixel: low bit plane first, then the high one
    private fun px(tiles: ByteArray, o: Int, x: Int, y: Int): Int {
        // Each 8-pixel row of a 16-byte tile takes two bytes, so row y starts 2 * y bytes in.
        val row = o + y * 2
        // Bit 7 holds the leftmost pixel.
        val shift = 7 - x
        // The result is 0..3, with the high plane as bit 1. A low byte of 0x80 and a high byte of
        // 0x00 give pixel value 1 at x = 0.
        return ((u8(tiles, row + 1) shr shift and 1) shl 1) or (u8(tiles, row) shr shift and 1)
    }

    /**
     * A real TTF, so the ROM's exact pixels are drawn for every character the font
     * sheet has.
     */
    fun font(rom: ByteArray, t: Gen2ArtTables): ByteArray {
        val base = off(t.font.first, t.font.second)
        val glyphs = HashMap<Char, ByteArray>()
        // The table's own charset wins, and tables without chars use CHARS. Glyphs are 1bpp, 8
        // bytes each, counted from code 0x80 at the font address, so 'a' (0xA0) is read 256 bytes
        // past base.
        for ((code, c) in t.chars ?: CHARS) {
            val o = (code - 0x80) * 8 + base
            // Glyphs are keyed by character, so if two codes share a character, whichever comes
            // later in the map's iteration is kept.
            glyphs[c] = rom.copyOfRange(o, o + 8)
        }
        // No map gives space a code, so it gets a blank glyph.
        glyphs[' '] = ByteArray(8)
        // Passes the family name and the 8-byte glyph bitmaps to BitmapTtf.build; extractTo writes
        // the returned bytes to fontPath.
        return BitmapTtf.build("Gen2 Pokemon", glyphs)
    }

    /**
     * Returns species → 16×32 image. The branch is chosen in this order: minis, iconFarPointers,
     * iconBanks, iconBankSplit, then the monMenuIcons default. The first field that is set
     * decides, and each branch reads its companion fields with !!, which throws if they are null.
     */
    fun icons(rom: ByteArray, t: Gen2ArtTables): Map<Int, RomArt.Image> {
        // Palette 0 of the party palettes, used only by the default branch.
        val obPal = palette(rom, t.partyMenuObPals)

        //eight tiles make two 16×16 frames stacked in one 16×32 image
        fun draw(tiles: ByteArray, o: Int, pal: IntArray): RomArt.Image {
            // Needs 128 bytes (8 tiles) from o. Colour 0 pixels are skipped and keep the value the
            // image was created with.
            val img = RomArt.Image(16, 32)
            for (tile in 0 until 8) for (y in 0 until 8) for (x in 0 until 8) {
                val p = px(tiles, tile * 16 + o, x, y)
                // Tiles 0..3 fill the top frame and 4..7 the bottom one, each laid out left-right
                // then top-bottom. Tile 5 gets row offset 16 and column offset 8, so it covers
                // rows 16..23 and columns 8..15.
                if (p != 0) img.argb[(tile / 4 * 16 + tile % 4 / 2 * 8 + y) * 16 + tile % 2 * 8 + x] = pal[p]
            }
            return img
        }

        // Entries are 8 bytes apart and indexed by the species number itself, but only the first
        // two colours are read; colour 0 becomes transparent and colour 3 opaque black.
        fun pal(palettes: Pair<Int, Int>, species: Int): IntArray {
            val o = off(palettes.first, palettes.second) + species * 8
            return intArrayOf(0, rgb(rom, o), rgb(rom, o + 2), 0xFF000000.toInt())
        }

        // Reads a 2-byte address at index in the pointer table, pairs it with the given bank and
        // decompresses from there. The result is kept only if it holds all 8 tiles (128 bytes),
        // and a null decompression passes through as null.
        fun lz(bank: Int, pointers: Pair<Int, Int>, index: Int): ByteArray? =
            Gen2Lz.decompress(rom, off(bank, u16(rom, off(pointers.first, pointers.second) + index * 2)))
                ?.takeIf { it.size >= 128 }

        fun iconOf(nibbles: Int, split: Triple<Int, Int, Int>, species: Int, icon: Int): RomArt.Image {
            // The palette number is the high nibble of the species' byte, masked to 0..7, so byte
            // 0x52 picks palette 5.
            val pal = palette(rom, t.partyMenuObPals, u8(rom, nibbles + species - 1) shr 4 and 7)
            // With Crystal Legacy's (0x75, 0x76, 129), icon 128 is read from bank 0x75 and icon
            // 129 from bank 0x76.
            val bank = if (icon < split.third) split.first else split.second
            // The pointer table sits in t.icons' bank, with one 2-byte address per icon index.
            return draw(rom, off(bank, u16(rom, off(t.icons.first, t.icons.second) + icon * 2)), pal)
        }

        // The pointer and the graphics it points at are both in t.icons' bank, and they are read
        // straight from the ROM without decompression.
        fun icon(icon: Int): RomArt.Image =
            draw(rom, off(t.icons.first, u16(rom, off(t.icons.first, t.icons.second) + icon * 2)), obPal)

        val minis = t.minis
        if (minis != null) {
            val out = HashMap<Int, RomArt.Image>()
            val monPalettes = t.monPalettes!!
            // Only the species numbers that are keys of speciesNamesPolishedCrystal get images.
            for (species in speciesNamesPolishedCrystal.keys) {
                // Records run at species - 1 up to 291, then skip ahead 56 slots: 1 → 0, 291 →
                // 290, 292 → 347.
                val index = if (species > 291) species + 55 else species - 1
                // Each record is 7 bytes, and its first three bytes are the far pointer read
                // below.
                val ptr = off(minis.first, minis.second) + index * 7
                // The bank byte comes first, then a little-endian address. A species whose data
                // does not decompress to at least 128 bytes is left out.
                val tiles = Gen2Lz.decompress(rom, off(u8(rom, ptr), u16(rom, ptr + 1)), polished = true)
                    ?.takeIf { it.size >= 128 } ?: continue
                out[species] = draw(tiles, 0, pal(monPalettes, species))
            }
            return out
        }

        val farPointers = t.iconFarPointers
        if (farPointers != null) {
            val out = HashMap<Int, RomArt.Image>()
            val palIndex = t.iconPalIndex!!.let { off(it.first, it.second) }
            // Far-pointer branch: records are 3 bytes at (species - 1) * 3, so species 1 is at
            // offset 0 and species 2 at offset 3.
            for (species in 1..t.speciesCount) {
                val ptr = off(farPointers.first, farPointers.second) + (species - 1) * 3
                val tiles = Gen2Lz.decompress(rom, off(u8(rom, ptr), u16(rom, ptr + 1)))
                    ?.takeIf { it.size >= 128 } ?: continue
                // The palette number is the high nibble of the species' byte in iconPalIndex,
                // masked to 0..7, and the palette is taken from iconObjPals.
                val pal = palette(rom, t.iconObjPals!!, u8(rom, palIndex + species - 1) shr 4 and 7)
                out[species] = draw(tiles, 0, intArrayOf(0, pal[1], pal[2], pal[3]))
            }
            return out
        }

        val banks = t.iconBanks
        if (banks != null) {
            val palettes = t.iconPalettes!!
            val out = HashMap<Int, RomArt.Image>()
            // Adding eggIcon to the list means the egg is drawn from the pointer table at that
            // index and stored under it. Crystal Clear's 0xFD is 253, the same key as EGG.
            for (species in (1..251) + t.eggIcon) {
                val unownIcons = t.unownIcons
                // Species 201 with unownIcons set reads entry 0 of that pointer table, in the bank
                // the table carries.
                val tiles = if (species == UNOWN && unownIcons != null) {
                    lz(unownIcons.second, unownIcons.first, 0)
                } else {
                    // Otherwise, species below 128 read from the first bank and the rest,
                    // including the egg index, from the second.
                    lz(if (species < 128) banks.first else banks.second, t.icons, species)
                }
                // A species whose graphics fail to decompress to 128 bytes is left out of the map.
                if (tiles != null) out[species] = draw(tiles, 0, pal(palettes, species))
            }
            return out
        }

        val split = t.iconBankSplit
        if (split != null) {
            // Each species' icon index is the byte at menuIcons + species - 1.
            val menuIcons = t.monMenuIcons!!.let { off(it.first, it.second) }
            val nibbles = t.iconPalNibbles!!.let { off(it.first, it.second) }
            // Covers species 1..251 plus the egg under EGG. The egg's icon index comes from
            // eggIcon, and its palette byte is read at species 253.
            return (1..251).associateWith { iconOf(nibbles, split, it, u8(rom, menuIcons + it - 1)) } +
                (EGG to iconOf(nibbles, split, EGG, t.eggIcon))
        }

        val menuIcons = t.monMenuIcons!!.let { off(it.first, it.second) }
        //species sharing an icon share the drawn image
        val cache = HashMap<Int, RomArt.Image>()
        // Species that share an icon index get the same image object.
        return (1..251).associateWith {
            // The icon index for species s is the byte at menuIcons + s - 1.
            val index = u8(rom, it + menuIcons - 1)
            // getOrPut draws each icon index once. The egg is drawn separately from eggIcon,
            // outside this cache.
            cache.getOrPut(index) { icon(index) }
        } + (EGG to icon(t.eggIcon))
    }

    /**
     * Stacks two tiles, read straight from the ROM, into an 8×16 image using the first party
     * palette.
     */
    fun holdIcons(rom: ByteArray, t: Gen2ArtTables): RomArt.Image {
        val pal = palette(rom, t.partyMenuObPals)
        val base = off(t.heldItemIcons.first, t.heldItemIcons.second)
        val img = RomArt.Image(8, 16)
        // Tile 1 goes in the top row and tile 0 below it.
        listOf(1, 0).forEachIndexed { row, tile ->
            for (y in 0 until 8) for (x in 0 until 8) {
                // Tiles are 16 bytes apart, counted from the held item icon address.
                val p = px(rom, tile * 16 + base, x, y)
                if (p != 0) img.argb[(row * 8 + y) * 8 + x] = pal[p]
            }
        }
        return img
    }

    /**
     * Returns item id → 12×12 image, where -1 is the entry every other item uses. Any missing
     * field, too little graphics data or a bad colour table yields an empty map.
     */
    fun balls(rom: ByteArray, t: Gen2ArtTables): Map<Int, RomArt.Image> {
        val gfx = t.ballGfx ?: return emptyMap()
        val colors = t.ballColors ?: return emptyMap()
        val pals = t.battleObjectPals ?: return emptyMap()
        // At least two tiles (32 bytes) are needed, because the rows read below reach row 15.
        val tiles = Gen2Lz.decompress(rom, off(gfx.first, gfx.second))
            ?.takeIf { it.size >= 32 } ?: return emptyMap()
        val base = off(colors.first, colors.second)
        //item id → palette; -1 stands for every other item
        val ballPals = LinkedHashMap<Int, Int>()
        // Reads at most 32 (item, palette) pairs.
        for (i in 0 until 32) {
            val item = u8(rom, base + i * 2)
            val pal = u8(rom, base + i * 2 + 1)
            // Every pair read, including the terminator, must have a palette of 2..7, because pal
            // - 2 indexes battleObjectPals. One bad byte discards the whole table.
            if (pal !in 2..7) return emptyMap()
            // A repeated item id keeps its first position in the LinkedHashMap but takes the later
            // palette.
            ballPals[if (item == 0xFF) -1 else item] = pal
            if (item == 0xFF) break
        }
        // If no terminator appears within 32 pairs, there is no fallback entry, so nothing is
        // returned.
        if (-1 !in ballPals) return emptyMap()
        return ballPals.mapValues { (_, pal) ->
            val colours = palette(rom, pals, pal - 2)
            // Palette pal - 2 of battleObjectPals colours the image, so a table value of 2 reads
            // palette 0. The image covers columns 2..13 and rows 4..15 of a 16×16 sprite mirrored
            // about its centre.
            val img = RomArt.Image(12, 12)
            for (y in 0 until 12) for (x in 0 until 12) {
                //the right half mirrors the left half's tile
                var col = x + 2
                // Columns 8..15 fold back onto 7..0: x = 6 gives col 8 → 7, and x = 11 gives col
                // 13 → 2, matching x = 0.
                if (col >= 8) col = 15 - col
                val row = y + 4
                val p = px(tiles, row / 8 * 16, col, row % 8)
                // Colour 0 stays transparent.
                if (p != 0) img.argb[y * 12 + x] = colours[p]
            }
            img
        }
    }

    /** Ball art drawn only in strong blues is lifted towards white so it stays readable. */
    fun hudLegible(img: RomArt.Image): RomArt.Image {
        // Extracts one 8-bit channel from an ARGB value.
        fun ch(c: Int, shift: Int) = c shr shift and 0xFF
        fun lift(c: Int, f: Float): Int {
            // Moves a channel a fraction f of the way to 255: 200 at f = 0.5 gives 200 + 27.5,
            // truncated to 227.
            fun m(shift: Int) = (ch(c, shift) + (255 - ch(c, shift)) * f).toInt().coerceIn(0, 255)
            return 0xFF000000.toInt() or (m(16) shl 16) or (m(8) shl 8) or m(0)
        }

        // Transparent and opaque black pixels are neither considered nor changed.
        val colours = img.argb.filter { it != 0 && it != 0xFF000000.toInt() }.distinct()
        // An image with no other colour comes back as the same instance.
        if (colours.isEmpty()) return img
        // Lifting happens only if blue exceeds both red and green by more than 100 in every
        // colour; a single other colour leaves the image untouched. For example, (0, 0, 200)
        // qualifies and (120, 0, 200) does not.
        if (!colours.all { ch(it, 0) - max(ch(it, 16), ch(it, 8)) > 100 }) return img
        // Colours are sorted by channel sum; the darkest is lifted 30% towards white and the rest
        // 50%. A lighter (0, 0, 200) therefore becomes (127, 127, 227).
        val lifted = colours.sortedBy { ch(it, 16) + ch(it, 8) + ch(it, 0) }
            .mapIndexed { i, c -> c to lift(c, if (i == 0) 0.3f else 0.5f) }
            .toMap()
        // Pixels without a lifted entry keep their value.
        return RomArt.Image(img.width, img.height, IntArray(img.argb.size) { lifted[img.argb[it]] ?: img.argb[it] })
    }

    /**
     * Returns the relative path of a ball picture for the active game, or null for games other
     * than Crystal, Gold and Silver.
     */
    fun ballAsset(itemId: Int): String? {
        val dir = when (activeGame) {
            GameKind.CRYSTAL -> CRYSTAL_BALLS
            GameKind.GOLD, GameKind.SILVER -> GOLD_SILVER_BALLS
            else -> return null
        }
        // Items outside the coloured set map to the -1 fallback that extractTo writes as
        // ball--1.png: item 3 gives ball--1.png and item 157 gives ball-157.png.
        return "$dir/ball-${if (itemId in CRYSTAL_BALL_COLOURED) itemId else -1}.png"
    }

    /**
     * Draws map i of the table as a 160×144 image of 20 by 18 cells (360 cells of 8×8 tiles).
     * Returns null when its data is missing or out of range.
     */
    fun townMap(rom: ByteArray, t: Gen2ArtTables, i: Int): RomArt.Image? {
        // The graphics use the polished decompression mode only for tables with minis set.
        val tiles = Gen2Lz.decompress(rom, off(t.townMapGfx.first, t.townMapGfx.second), polished = t.minis != null)
            ?: return null
        // All townMapPalCount Pokégear palettes are read up front; a tile asking for a higher
        // palette number makes the whole map null.
        val pals = (0 until t.townMapPalCount).map { palette(rom, t.pokegearPals, it) }
        val palMap = off(t.townMapPalMap.first, t.townMapPalMap.second)
        val img = RomArt.Image(160, 144)
        //compressed maps leave out the top row of 20 cells
        val map = if (t.townMapsLz) {
            // Compressed maps must decompress to exactly 340 bytes, 17 rows of 20 cells.
            Gen2Lz.decompress(rom, off(t.townMaps[i].first, t.townMaps[i].second))
                ?.takeIf { it.size == 340 } ?: return null
        } else {
            null
        }
        // For compressed maps, drawing starts at cell 20 and reads map[cell - 20].
        var cell = if (map != null) 20 else 0
        // The first 1280 pixels, eight lines of 160, take colour 0 of palette 0.
        if (map != null) for (p in 0 until 1280) img.argb[p] = pals[0][0]
        // Uncompressed maps are read straight from the ROM, one byte per cell from cell 0.
        val base = off(t.townMaps[i].first, t.townMaps[i].second)
        while (cell < 360) {
            val b = if (map != null) u8(map, cell - 20) else u8(rom, base + cell)
            // A 0xFF byte before all cells are filled turns the whole map into null.
            if (b == 0xFF) return null
            // With flips on, bits 0..5 are the tile and bits 6 and 7 flip it horizontally and
            // vertically, so 0xC5 is tile 5 flipped both ways.
            val tile = if (t.townMapFlips) b and 0x3F else b
            val flipX = t.townMapFlips && (b and 0x40) != 0
            val flipY = t.townMapFlips && (b and 0x80) != 0
            val o = tile * 16
            // The tile must lie wholly inside the decompressed graphics.
            if (o + 16 > tiles.size) return null
            // Tiles at or past townMapPal0From take palette 0. Other tiles read a nibble at palMap
            // + tile / 2, the low nibble for even tiles and the high one for odd, masked to 0..7;
            // tile 5 uses the high nibble of the third byte.
            val pal = pals.getOrNull(
                if (tile >= t.townMapPal0From) 0
                else (u8(rom, palMap + tile / 2) shr (if (tile % 2 == 0) 0 else 4)) and 7
            ) ?: return null
            for (y in 0 until 8) for (x in 0 until 8) {
                val p = px(tiles, o, if (flipX) 7 - x else x, if (flipY) 7 - y else y)
                // Unlike icons, colour 0 is written too, so the map is opaque. Cell 21 lands on
                // pixel rows 8..15, columns 8..15.
                img.argb[(cell / 20 * 8 + y) * 160 + cell % 20 * 8 + x] = pal[p]
            }
            cell++
        }
        return img
    }

    fun player(rom: ByteArray, t: Gen2ArtTables, g: Int): RomArt.Image {
        // g indexes playerSprites, and extractTo pairs it with playerPaths by the same index.
        val (bank, addr) = t.playerSprites[g]
        // Compressed sprites are decompressed and read from offset 0; a failed decompression gives
        // 64 zero bytes, which draw a blank image.
        val (tiles, base) = if (t.playerLz) {
            (Gen2Lz.decompress(rom, off(bank, addr), polished = true) ?: ByteArray(64)) to 0
        } else {
            // Uncompressed tiles are read in place from the ROM.
            rom to off(bank, addr)
        }
        // The palette is playerPalFrom + g, so Crystal's second sprite uses object palette 9.
        val pal = palette(rom, t.objectPals, t.playerPalFrom + g)
        val img = RomArt.Image(16, 16)
        for (y in 0 until 16) for (x in 0 until 16) {
            // Four tiles make up the 16×16 sprite in the order top-left, top-right, bottom-left,
            // bottom-right, so x = 12, y = 3 reads tile 1.
            val p = px(tiles, (y / 8 * 2 + x / 8) * 16 + base, x % 8, y % 8)
            // Colour 0 stays transparent.
            if (p != 0) img.argb[y * 16 + x] = pal[p]
        }
        return img
    }

    /** Writes every asset of the recognised ROM under [dir]; returns the paths written. */
    fun extractTo(rom: ByteArray, dir: Path): List<String> {
        // When GbRandomizer.recognise returns a result, its retailSha1 replaces the ROM's own hash
        // for both the lookup and the stamp.
        val sha1 = GbRandomizer.recognise(rom)?.retailSha1 ?: sha1(rom).hex()
        // For an unknown ROM, nothing is written and the list is empty.
        val t = GAMES.firstOrNull { sha1 in it.sha1s } ?: return emptyList()
        // The stamp is named after the table. Gold, Silver and their European builds all share
        // gold_silver, so switching between them changes the stamp's text and forces a rebuild.
        val stamp = dir.resolve("gen2/${t.name}-built")
        // Raising VERSION or changing the hash makes the text differ, so the assets are rebuilt.
        val version = "v$VERSION $sha1"
        // An unreadable stamp counts as absent. A matching stamp returns an empty list even though
        // the files exist.
        if (stamp.isFile && runCatching { stamp.readText() }.getOrNull() == version) return emptyList()

        val written = ArrayList<String>()
        // Records each path relative to dir, in write order.
        fun write(path: String, bytes: ByteArray) {
            dir.resolve(path).writeAtomically(bytes)
            written += path
        }

        write(t.fontPath, font(rom, t))
        // One file is written per map key, so the egg lands in 253.png.
        for ((species, img) in icons(rom, t)) write("${t.iconsDir}/$species.png", img.png())
        write(t.holdIconsPath, holdIcons(rom, t).png())
        // Maps that townMap rejects are skipped without error.
        t.townMapPaths.forEachIndexed { i, path -> townMap(rom, t, i)?.let { write(path, it.png()) } }
        t.playerPaths.forEachIndexed { i, path -> write(path, player(rom, t, i).png()) }
        t.ballsDir?.let { ballsDir ->
            for ((id, img) in balls(rom, t)) write("$ballsDir/ball-$id.png", hudLegible(img).png())
        }
        // The trainer card is written only for tables with card tables, and the extraction also
        // receives the font address.
        t.card?.let { write(Gen2TrainerCard.path(it.style), Gen2TrainerCard.extract(rom, it, t.font)) }
        // The stamp is written after every asset, so an exception earlier leaves no stamp and the
        // next call redoes the whole extraction.
        stamp.writeText(version)
        return written
    }

    fun prefetch(filesDir: Path, rom: Path) {
        background("garromex-gen2-art") {
            // Any exception from reading or extracting is caught and logged as a warning instead
            // of escaping the background task.
            runCatching {
                // RomArt.announce runs only when files were actually written, not when the stamp
                // matched or the ROM was unknown.
                if (extractTo(readRomFile(rom), RomArt.dir(filesDir)).isNotEmpty()) RomArt.announce()
            }.onFailure { Logs.w("Gen2Art: failed", it) }
        }
    }

    /**
     * Bank 0 addresses pass through unchanged. Bank n maps its 0x4000..0x7FFF window to n * 0x4000
     * + (addr - 0x4000), so bank 2, 0x7681 gives 0xB681.
     */
    private fun off(bank: Int, addr: Int) = if (bank == 0) addr else addr - 0x4000 + bank * 0x4000
}
