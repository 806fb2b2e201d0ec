/*
 * Extracts artwork from a recognised Gen-1 ROM image and writes it as font, PNG and trainer-card
 * assets under an art directory. Each supported ROM has a Gen1ArtTables entry holding (bank,
 * address) pairs, asset paths and palettes, and extractTo finds that entry by SHA-1 and passes it
 * to the decoders font, icons, townMap, player and balls. Every decoder turns a bank and address
 * into a file offset with off and reads 2bpp tiles, where each 8-pixel row takes two bytes. A
 * stamp file named after VERSION and the hash makes extraction run once per ROM, and prefetch runs
 * the whole path off the calling thread.
 */
package com.garromex.app.companion.data

import okio.Path

/**
 * Art for the Gen-1 ROMs, taken from the file the player already owns:
 * the menu font, party icons, town map, player sprite, ball sprites and
 * the trainer card, written as assets under the art directory.
 */
object Gen1Art {

    /**
     * Part of the stamp file name in extractTo, so raising it makes every ROM be extracted again
     * on the next prefetch.
     */
    private const val VERSION = 5

    /**
     * Icon index drawn from four separate tiles; every other icon index draws only its left tile
     * column and mirrors it to the right.
     */
    private const val ICON_HELIX = 2
    /**
     * Tile distance from an icon's first frame to its second frame in the tile map that icons
     * builds.
     */
    private const val ICON_OFFSET = 64
    /**
     * Item id whose value-2 pixels take their colour from SAFARI_PATTERN instead of the colour
     * pair.
     */
    private const val SAFARI_BALL = 8

    /** CRC32 of the 16-byte top and bottom ball tiles. */
    private const val BALL_TOP_CRC    = 4052066674L
    private const val BALL_BOTTOM_CRC = 2603999440L

    const val BALLS = "gen1/balls"

    /**
     * Icon directories: extractTo writes one PNG per dex number into the directory named by the
     * table, e.g. "gen1/red_blue/pokemon/25.png".
     */
    const val YELLOW_ICONS = "gen1/yellow/pokemon"
    const val YELLOW_LEGACY_ICONS = "gen1/yellow_legacy/pokemon"
    const val YELLOW_GEN2_GRAPHICS_ICONS = "gen1/yellow_gen2_graphics/pokemon"
    const val RED_BLUE_ICONS = "gen1/red_blue/pokemon"
    const val RED_GEN2_GRAPHICS_ICONS = "gen1/red_gen2_graphics/pokemon"
    const val SHIN_RED_ICONS = "gen1/shin_red/pokemon"
    const val BROWN_ICONS = "gen1/brown/pokemon"
    const val GREEN_ICONS = "gen1/green/pokemon"

    /**
     * Font paths for English; yellowFont and redBlueFont derive the other languages' paths from
     * the same stem.
     */
    const val YELLOW_FONT = "gen1/yellow-font.ttf"
    const val YELLOW_LEGACY_FONT = "gen1/yellow-legacy-font.ttf"
    const val RED_BLUE_FONT = "gen1/red-blue-font.ttf"
    const val GREEN_FONT = "gen1/green-font.ttf"
    const val PURE_FONT = "gen1/pure-font.ttf"

    const val RED_BLUE_TOWN_MAP = "regionmap/red_blue.png"
    const val YELLOW_TOWN_MAP = "regionmap/yellow.png"
    const val YELLOW_PLAYER = "regionmap/player_yellow.png"
    const val RED_BLUE_PLAYER = "regionmap/player_red_blue.png"

    const val RED_BLUE_TOWN_MAP_NAME      = "red_blue"
    const val RED_GEN2_GRAPHICS_TOWN_MAP_NAME = "red_gen2_graphics"
    const val YELLOW_LEGACY_TOWN_MAP_NAME = "yellow_legacy"
    const val YELLOW_GEN2_GRAPHICS_TOWN_MAP_NAME = "yellow_gen2_graphics"
    const val YELLOW_GEN2_GRAPHICS_PLAYER_NAME = "player_yellow_gen2_graphics"
    const val RED_GEN2_GRAPHICS_PLAYER_NAME = "player_red_gen2_graphics"
    const val SHIN_RED_TOWN_MAP_NAME      = "shin_red"
    const val SHIN_RED_PLAYER_NAME        = "player_shin_red"
    const val GREEN_TOWN_MAP_NAME         = "green"
    const val GREEN_PLAYER_NAME           = "player_green"
    const val BROWN_TOWN_MAP_NAME         = "brown"

    /**
     * One ROM's extraction recipe: each Pair is (bank, address) and goes through off before use.
     * The icon source is chosen in icons: iconSheet2 first, then iconSheet, and only when both are
     * null the pointer table with iconPointerCount rows. iconColors supplies pixel values 1 to 3,
     * while townMapColors and playerColors are indexed by the full value 0 to 3. sha1 is the key
     * extractTo matches against.
     */
    class Gen1ArtTables(
        val sha1: String,
        val font:         Pair<Int, Int>,
        val fontPath:     String,
        val iconPointers: Pair<Int, Int>,
        val iconPointerCount: Int,
        val monPartyData: Pair<Int, Int>,
        val dexCount:     Int,
        val iconsDir:     String,
        val iconColors:   IntArray,
        val townMap:      Pair<Int, Int>,
        val townMapTiles: Pair<Int, Int>,
        val townMapPath:  String,
        val townMapColors: IntArray,
        val playerSprite: Pair<Int, Int>,
        val playerPath:   String,
        val charset:      Gen1Charset = Gen1Charset.EN,
        /** Player sprite palette; null = use the town-map colours. */
        val playerColors: IntArray? = null,
        /** Icon sheet (bank, address) read directly by species index. */
        val iconSheet: Pair<Int, Int>? = null,
        /** Second icon sheet for species indices from $80 up. */
        val iconSheet2: Pair<Int, Int>? = null,
        /** Trainer-card machinery; null = no card support. */
        val card: Gen1TrainerCard.Tables? = null
    )

    /**
     * Base table for Yellow; YELLOW_GEN2_GRAPHICS, the europe variants, YELLOW_LEGACY and GREEN
     * copy fields from it, so it has to be initialised before them, and here it is declared first.
     */
    val YELLOW = Gen1ArtTables(
        sha1           = "cc7d03262ebfaf2f06772c1a480c7d9d5f4a38e1",
        font           = 4 to 0x4600,
        fontPath       = YELLOW_FONT,
        iconPointers   = 0x1C to 0x584D, iconPointerCount = 30,
        monPartyData   = 0x1C to 0x59BA, dexCount = 151,
        iconsDir       = YELLOW_ICONS,
        iconColors     = intArrayOf(0xFFFFFFFF.toInt(), 0xFFFFFF00.toInt(), 0xFF181818.toInt()),
        townMap        = 0x1C to 0x518A,
        townMapTiles   = 0x04 to 0x5138,
        townMapPath    = YELLOW_TOWN_MAP,
        townMapColors  = intArrayOf(0xFFFFFFFF.toInt(), 0xFF00ADFF.toInt(), 0xFF52E700.toInt(), 0xFF080808.toInt()),
        playerSprite   = 0x05 to 0x4571,
        playerPath     = YELLOW_PLAYER,
        card           = Gen1TrainerCard.YELLOW_TABLES
    )

    /** Same ROM offsets as Yellow, with its own icon and map assets. */
    val YELLOW_GEN2_GRAPHICS = YELLOW.let { y ->
        Gen1ArtTables(
            sha1 = "8e3d5a2b508ad832b86ae1dea72dd6d646b634c0",
            font = y.font, fontPath = y.fontPath,
            iconPointers = y.iconPointers, iconPointerCount = y.iconPointerCount,
            monPartyData = y.monPartyData, dexCount = y.dexCount,
            iconsDir = YELLOW_GEN2_GRAPHICS_ICONS, iconColors = y.iconColors,
            townMap = y.townMap, townMapTiles = y.townMapTiles,
            townMapPath = "regionmap/yellow_gen2_graphics.png",
            townMapColors = y.townMapColors,
            playerSprite = y.playerSprite, playerPath = "regionmap/player_yellow_gen2_graphics.png"
        )
    }

    /**
     * Positional arguments: language letter, then icon pointer, party data and town map addresses,
     * all placed in bank 0x1C by europe.
     */
    val YELLOW_DE = europe("42f3714eec6eca25200d42461ff08d57c98f6d1d", 'D', 0x582C, 0x5999, 0x5188,
        Gen1Charset.DF, Gen1TrainerCard.YELLOW_DE_TABLES)
    /**
     * No card argument, so card stays null and extractTo writes no trainer card for this ROM.
     */
    val YELLOW_FR = europe("0aceec0ef7aa2ca5aa831554598d91f61a925591", 'F', 0x581E, 0x598B, 0x518D,
        Gen1Charset.DF)
    val YELLOW_IT = europe("05bb8e99f24d498613930949730afa8024e77d08", 'I', 0x588D, 0x59FA, 0x518B,
        Gen1Charset.IS)
    val YELLOW_ES = europe("1dc242039218fba50928d1afb66b70565b6b9daf", 'S', 0x583D, 0x59AA, 0x518E,
        Gen1Charset.IS)
    /**
     * All offsets take redBlue's defaults; only the hash and the card tables are given.
     */
    val RED   = redBlue("ea9bcae617fdf159b045185467ae58b2e4a48b9a", card = Gen1TrainerCard.RED_BLUE_TABLES)

    /**
     * Copies redBlue's offsets and palettes under its own hash but changes the icon, map and
     * player paths; card is not copied, so this table has no card.
     */
    val RED_GEN2_GRAPHICS = redBlue("ad1adc824456f593f5bdb4cbfeb0ec12b24abb6d").let { r ->
        Gen1ArtTables(
            sha1 = r.sha1,
            font = r.font, fontPath = r.fontPath,
            iconPointers = r.iconPointers, iconPointerCount = r.iconPointerCount,
            monPartyData = r.monPartyData, dexCount = r.dexCount,
            iconsDir = RED_GEN2_GRAPHICS_ICONS, iconColors = r.iconColors,
            townMap = r.townMap, townMapTiles = r.townMapTiles,
            townMapPath = "regionmap/red_gen2_graphics.png", townMapColors = r.townMapColors,
            playerSprite = r.playerSprite, playerPath = "regionmap/player_red_gen2_graphics.png",
            charset = r.charset, playerColors = r.playerColors
        )
    }

    /**
     * Both hashes go to the same Shin Red asset paths, so these two ROMs write into the same
     * files.
     */
    val SHIN_RED  = shin("0785d2831939eda071648440b98581d2b7690567")
    val SHIN_BLUE = shin("b3f063e50d6f6c5daaa71c7ed759d9236f02740a")
    val BLUE  = redBlue("d7037c83e1ae5b39bde3c30787637ba1d4c48ce2", card = Gen1TrainerCard.RED_BLUE_TABLES)
    /**
     * Positional arguments after the hash: language, icons, party data, town map and town map
     * tiles; each DE, FR, IT and ES pair shares one offset set between its two ROMs.
     */
    val RED_DE  = redBlue("87d523fe1a0c548db7c5477b451ddec1eb083c06", 'D', 0x579A, 0x58E7, 0x50FE, 0x65B8,
        Gen1Charset.DF, Gen1TrainerCard.RED_BLUE_DE_TABLES)
    val BLUE_DE = redBlue("20e72dc6f41493eee1fdd0cef54214e6c3389688", 'D', 0x579A, 0x58E7, 0x50FE, 0x65B8,
        Gen1Charset.DF, Gen1TrainerCard.RED_BLUE_DE_TABLES)
    val RED_FR  = redBlue("47a7622fa30e6402a3891fe65b3a930bf9bd7aec", 'F', 0x5791, 0x58DE, 0x5103, 0x65B8,
        Gen1Charset.DF, Gen1TrainerCard.RED_BLUE_FR_TABLES)
    val BLUE_FR = redBlue("47faa910d0e073c600665bf9c83b6bd17babdf8a", 'F', 0x5791, 0x58DE, 0x5103, 0x65B8,
        Gen1Charset.DF, Gen1TrainerCard.RED_BLUE_FR_TABLES)
    val RED_IT  = redBlue("65b97cf8f2f1cff711a6d08c6c894c8ce65ce522", 'I', 0x5800, 0x594D, 0x5101, 0x65B8,
        Gen1Charset.IS, Gen1TrainerCard.RED_BLUE_IT_TABLES)
    val BLUE_IT = redBlue("f69ed1a1332f04c24c7db899a09019bb045fa8b3", 'I', 0x5800, 0x594D, 0x5101, 0x65B8,
        Gen1Charset.IS, Gen1TrainerCard.RED_BLUE_IT_TABLES)
    val RED_ES  = redBlue("fc17c5b904d551b1b908054ccd1c493f755f832a", 'S', 0x57B0, 0x58FD, 0x5104, 0x65B8,
        Gen1Charset.IS, Gen1TrainerCard.RED_BLUE_ES_TABLES)
    val BLUE_ES = redBlue("7715e7b133e8634df48918b9138374110212a108", 'S', 0x57B0, 0x58FD, 0x5104, 0x65B8,
        Gen1Charset.IS, Gen1TrainerCard.RED_BLUE_ES_TABLES)

    /**
     * sprite becomes the middle icon colour and player colour 2, and map gives the four town-map
     * colours.
     */
    val PURE_RED = pure(
        "2e94d09c1e16a57eb079404c030f26fdeeac949d", "pure_red",
        sprite = 0xFF7BFF31.toInt(),
        map = intArrayOf(0xFFFFFFFF.toInt(), 0xFFFF8484.toInt(), 0xFF943939.toInt(), 0xFF000000.toInt()))
    val PURE_BLUE = pure(
        "d419fe244fa17196f7df46ddab47c840e7573652", "pure_blue",
        sprite = 0xFFFF8484.toInt(),
        map = intArrayOf(0xFFFFFFFF.toInt(), 0xFF63A5FF.toInt(), 0xFF0000FF.toInt(), 0xFF000000.toInt()))

    /** Icons come from two icon sheets instead of the pointer table. */
    val YELLOW_LEGACY = Gen1ArtTables(
        sha1           = "2ac87de42afc70ef6016805acb3b206644417f97",
        font           = 0x04 to 0x4600,
        fontPath       = YELLOW_LEGACY_FONT,
        iconPointers   = 0 to 0, iconPointerCount = 0,
        monPartyData   = 0x1C to 0x59D3, dexCount = 151,
        iconsDir       = YELLOW_LEGACY_ICONS,
        iconColors     = YELLOW.iconColors,
        townMap        = 0x1C to 0x522A, townMapTiles = 0x04 to 0x51C8,
        townMapPath    = "regionmap/yellow_legacy.png",
        townMapColors  = YELLOW.townMapColors,
        playerSprite   = 0x05 to 0x4605,
        playerPath     = YELLOW_PLAYER,
        iconSheet      = 0x40 to 0x4000,
        iconSheet2     = 0x0E to 0x64BF)

    /**
     * Two hashes with identical tables; brown ignores everything except the hash.
     */
    val BROWN      = brown("24eeda80ee78fa214a6f4a85164a2492d2b017ad")
    val BROWN_V601 = brown("2d6d1f1a6010f578d67045802611a288ebd8748b")

    /**
     * Palettes come from RED, so RED must be initialised first; it is declared earlier in the
     * object.
     */
    val GREEN = Gen1ArtTables(
        sha1           = "a2fcbaeaeac0ca6ef13776147aeedba301775028",
        font           = 0x04 to 0x4B19,
        fontPath       = GREEN_FONT,
        iconPointers   = 0x1C to 0x5C84, iconPointerCount = 28,
        monPartyData   = 0x1C to 0x5DD1, dexCount = 151,
        iconsDir       = GREEN_ICONS,
        iconColors     = RED.iconColors,
        townMap        = 0x1C to 0x567C, townMapTiles = 0x04 to 0x5611,
        townMapPath    = "regionmap/green.png",
        townMapColors  = RED.townMapColors,
        playerSprite   = 0x05 to 0x4180,
        playerPath     = "regionmap/player_green.png",
        charset        = Gen1Charset.GREEN_EN,
        playerColors   = RED.playerColors
    )

    /**
     * Lookup list for extractTo, matched by sha1, with the first match winning; a table left out
     * of this list is never extracted.
     */
    private val GAMES = listOf(YELLOW, YELLOW_GEN2_GRAPHICS, YELLOW_DE, YELLOW_FR, YELLOW_IT, YELLOW_ES,
        RED, RED_GEN2_GRAPHICS, SHIN_RED, SHIN_BLUE, BLUE, RED_DE, BLUE_DE, RED_FR,
        BLUE_FR, RED_IT, BLUE_IT, RED_ES, BLUE_ES, PURE_RED, PURE_BLUE,
        YELLOW_LEGACY, BROWN, BROWN_V601, GREEN)

    /** item id -> the ball's colours for pixel values 2 and 1. */
    private val GEN1_BALL_COLOURS = linkedMapOf(
        1 to (0xFF297300.toInt() to 0xFF63CE08.toInt()),   // Master Ball
        2 to (0xFFFF8408.toInt() to 0xFFFFFF39.toInt()),   // Ultra Ball
        3 to (0xFF5263FF.toInt() to 0xFFA0B1FF.toInt()),   // Great Ball
        4 to (0xFFF75231.toInt() to 0xFFFF9CC6.toInt()),   // Poke Ball
        8 to (0 to 0xFFECECE2.toInt())                     // Safari Ball
    )

    /** Safari Ball camouflage colours, indexed by [SAFARI_PATTERN]. */
    private val SAFARI_CAMO = intArrayOf(
        0xFF487850.toInt(),
        0xFF487850.toInt(), 0xFFC87434.toInt(), 0xFFECC68A.toInt())
    /**
     * Twelve rows of twelve digits, one per pixel of the 12x12 ball; seven patterned rows plus
     * five rows of '0'. Digits index SAFARI_CAMO after clamping to 0..3.
     */
    private val SAFARI_PATTERN = listOf(
        "000000000000", "000000220000", "002200022000", "002000000000",
        "000033002220", "030000022000", "000220000000") + List(5) { "000000000000" }

    /**
     * Games for which ballAsset and isBall report an extracted ball sprite.
     */
    private val BALL_GAMES = setOf(
        GameKind.RED, GameKind.BLUE, GameKind.YELLOW, GameKind.GREEN_JP)

    /**
     * For example 'D' gives "gen1/yellow-font-d.ttf", while 'E' keeps the base name.
     */
    fun yellowFont(language: Char) =
        if (language == 'E') YELLOW_FONT else "gen1/yellow-font-${language.lowercaseChar()}.ttf"
    fun redBlueFont(language: Char) =
        if (language == 'E') RED_BLUE_FONT else "gen1/red-blue-font-${language.lowercaseChar()}.ttf"

    /**
     * Any game other than PURE_BLUE gets the "pure_red" name, so pureIcons gives
     * "gen1/pure_red/pokemon" for it.
     */
    fun pureTownMapName(game: GameKind) =
        if (game == GameKind.PURE_BLUE) "pure_blue" else "pure_red"
    fun pureIcons(game: GameKind) = "gen1/${pureTownMapName(game)}/pokemon"

    /** Localised Yellows: Yellow's art with their own offsets, font and charset. */
    private fun europe(sha1: String, language: Char, icons: Int, monParty: Int, townMap: Int,
                       charset: Gen1Charset,
                       card: Gen1TrainerCard.Tables? = null): Gen1ArtTables {
        // Takes font, counts, icon colours, paths and player sprite from YELLOW; the icon, party
        // and map addresses go into bank 0x1C, and townMapTiles is fixed at 0x04 to 0x5148 for
        // every language.
        val y = YELLOW
        return Gen1ArtTables(
            sha1           = sha1,
            font           = y.font,
            fontPath       = yellowFont(language),
            iconPointers   = 0x1C to icons,
            iconPointerCount = y.iconPointerCount,
            monPartyData   = 0x1C to monParty,
            dexCount       = y.dexCount,
            iconsDir       = y.iconsDir,
            iconColors     = y.iconColors,
            townMap        = 0x1C to townMap,
            townMapTiles   = 0x04 to 0x5148,
            townMapPath    = y.townMapPath,
            townMapColors  = y.townMapColors,
            playerSprite   = y.playerSprite,
            playerPath     = y.playerPath,
            charset        = charset,
            card           = card
        )
    }

    /**
     * Defaults describe the English Red/Blue layout; localised tables override the addresses,
     * language and charset. iconSheet is left null, so icons always reads the 28-row pointer
     * table. playerColors[0] is 0, but player never reads index 0.
     */
    private fun redBlue(
        sha1: String,
        language: Char = 'E',
        icons: Int = 0x57C0,
        monParty: Int = 0x590D,
        townMap: Int = 0x5100, townMapTiles: Int = 0x65A8,
        charset: Gen1Charset = Gen1Charset.EN,
        card: Gen1TrainerCard.Tables? = null
    ) = Gen1ArtTables(
        sha1           = sha1,
        font           = 0x04 to 0x5A80,
        fontPath       = redBlueFont(language),
        iconPointers   = 0x1C to icons,
        iconPointerCount = 28,
        monPartyData   = 0x1C to monParty,
        dexCount       = 151,
        iconsDir       = RED_BLUE_ICONS,
        iconColors     = intArrayOf(0xFFFFEFFF.toInt(), 0xFFF7B58C.toInt(), 0xFF181010.toInt()),
        townMap        = 0x1C to townMap,
        townMapTiles   = 0x04 to townMapTiles,
        townMapPath    = RED_BLUE_TOWN_MAP,
        townMapColors  = intArrayOf(0xFFFFEFFF.toInt(), 0xFFA5D6FF.toInt(), 0xFF8CBD52.toInt(), 0xFF181010.toInt()),
        playerSprite   = 0x05 to 0x4180,
        playerPath     = RED_BLUE_PLAYER,
        charset        = charset,
        playerColors   = intArrayOf(0, 0xFFFFEFFF.toInt(), 0xFFA5D6FF.toInt(), 0xFF181010.toInt()),
        card           = card
    )

    // Shin Red and Shin Blue share the same offsets and Shin Red's assets.
    private fun shin(sha1: String) =
        redBlue(sha1, icons = 0x579F, monParty = 0x58EC, townMap = 0x5012).let {
            // Keeps every offset from redBlue with Shin's own icon, party and map addresses, and
            // swaps only the icon directory and the map and player paths; card is dropped.
            Gen1ArtTables(
                sha1 = it.sha1, font = it.font, fontPath = it.fontPath,
                iconPointers = it.iconPointers, iconPointerCount = it.iconPointerCount,
                monPartyData = it.monPartyData, dexCount = it.dexCount,
                iconsDir = SHIN_RED_ICONS,
                iconColors = it.iconColors,
                townMap = it.townMap, townMapTiles = it.townMapTiles,
                townMapPath = "regionmap/shin_red.png", townMapColors = it.townMapColors,
                playerSprite = it.playerSprite, playerPath = "regionmap/player_shin_red.png",
                charset = it.charset, playerColors = it.playerColors)
        }

    // Pure hacks read icons straight from a sheet indexed by the party table.
    private fun pure(sha1: String, name: String, sprite: Int, map: IntArray) =
        Gen1ArtTables(
            sha1 = sha1,
            font = 0x04 to 0x5F00, fontPath = PURE_FONT,
            iconPointers = 0 to 0, iconPointerCount = 0,
            monPartyData = 0x35 to 0x5318, dexCount = 151,
            iconsDir = "gen1/${name}/pokemon",
            iconColors = intArrayOf(0xFFFFFFFF.toInt(), sprite, 0xFF000000.toInt()),
            townMap = 0x1C to 0x4BBD, townMapTiles = 0x04 to 0x6A28,
            townMapPath = "regionmap/$name.png", townMapColors = map,
            playerSprite = 0x05 to 0x4180,
            playerPath = "regionmap/player_$name.png",
            charset = Gen1Charset.PURE,
            playerColors = intArrayOf(0, 0xFFFFFFFF.toInt(), sprite, 0xFF000000.toInt()),
            iconSheet = 0x34 to 0x4000
        )

    /** Red/Blue's font, icon pointers, tiles and player sprite with Brown's own data and colours. */
    private fun brown(sha1: String): Gen1ArtTables {
        // Only the hash, font, icon pointers, town-map tiles and player sprite come from redBlue;
        // the party data, map address, 252-entry dex count and all palettes are Brown's own.
        // charset falls back to the EN default and card to null.
        val r = redBlue(sha1)
        return Gen1ArtTables(
            sha1           = sha1,
            font           = r.font,
            fontPath       = r.fontPath,
            iconPointers   = r.iconPointers,
            iconPointerCount = r.iconPointerCount,
            monPartyData   = 0x1C to 0x5580,
            dexCount       = 252,
            iconsDir       = BROWN_ICONS,
            iconColors     = intArrayOf(0xFFD68463.toInt(), 0xFF7B3939.toInt(), 0xFF000000.toInt()),
            townMap        = 0x1C to 0x7B9E,
            townMapTiles   = r.townMapTiles,
            townMapPath    = "regionmap/brown.png",
            townMapColors  = intArrayOf(0xFFFFF7DE.toInt(), 0xFF84DEF7.toInt(), 0xFF8CBD52.toInt(), 0xFF000000.toInt()),
            playerSprite   = r.playerSprite,
            playerPath     = "regionmap/player_brown.png",
            playerColors   = intArrayOf(0, 0xFFFFF7DE.toInt(), 0xFF84DEF7.toInt(), 0xFF000000.toInt())
        )
    }

    /**
     * Turns a (bank, address) pair into a file offset: bank 0 is used as is, otherwise the window
     * starting at 0x4000 is moved to the bank. For example 0x1C to 0x584D gives 0x70000 + 0x184D =
     * 0x7184D.
     */
    private fun off(bank: Int, addr: Int): Int =
        if (bank == 0) addr else bank * 0x4000 + addr - 0x4000

    /**
     * Builds a TrueType font from 1bpp glyphs of 8 bytes each, numbered from tile 0x80; for
     * example tile 0x81 starts 8 bytes after the font address.
     */
    fun font(rom: ByteArray, t: Gen1ArtTables): ByteArray {
        val f = off(t.font.first, t.font.second)
        val glyphs = HashMap<Char, ByteArray>()
        for ((tile, ch) in t.charset.glyphs) {
            val at = f + (tile - 0x80) * 8
            glyphs[ch] = rom.copyOfRange(at, at + 8)
        }
        // Set after the charset loop, so the space is always a blank glyph, even when the charset
        // maps a tile to ' '.
        glyphs[' '] = ByteArray(8)
        return BitmapTtf.build("Gen1 Pokemon", glyphs)
    }

    /** Party icons per dex number: two 16x16 frames stacked. */
    fun icons(rom: ByteArray, t: Gen1ArtTables): Map<Int, RomArt.Image> {
        // Checked before iconSheet because YELLOW_LEGACY sets both sheets; a table with only
        // iconSheet goes to pureIcons.
        t.iconSheet2?.let { return legacyIcons(rom, t) }
        t.iconSheet?.let { return pureIcons(rom, t, it) }
        // Icon pointers: six bytes a row - source address, tile count, bank, VRAM destination.
        val tiles = HashMap<Int, ByteArray>()
        // Rebuilds the tile slots the pointer table would load: dest minus 0x8000, divided by 16,
        // is the first slot. A row with destination 0x8020 and count 4 fills slots 2 to 5. Later
        // rows overwrite slots that earlier rows filled.
        val table = off(t.iconPointers.first, t.iconPointers.second)
        for (row in 0 until t.iconPointerCount) {
            val at = table + row * 6
            val addr = (rom[at].toInt() and 0xFF) or ((rom[at + 1].toInt() and 0xFF) shl 8)
            val count = rom[at + 2].toInt() and 0xFF
            val bank = rom[at + 3].toInt() and 0xFF
            val dest = ((rom[at + 4].toInt() and 0xFF) or ((rom[at + 5].toInt() and 0xFF) shl 8)) - 0x8000
            for (i in 0 until count) {
                val src = off(bank, addr) + i * 16
                tiles[dest / 16 + i] = rom.copyOfRange(src, src + 16)
            }
        }

        // Reads a 2bpp pixel from a loaded slot: bit 7-x of the low and high byte of row y. A slot
        // no row filled reads as 0, which stays transparent.
        fun iconsPixel(tile: Int, x: Int, y: Int): Int {
            val bytes = tiles[tile] ?: return 0
            val lo = bytes[y * 2].toInt() shr (7 - x) and 1
            val hi = bytes[y * 2 + 1].toInt() shr (7 - x) and 1
            return (hi shl 1) or lo
        }

        // Party data holds two icon indices per byte: dex 25 reads byte 12's high nybble, dex 26
        // the low nybble of the same byte.
        val table2 = off(t.monPartyData.first, t.monPartyData.second)
        val out = LinkedHashMap<Int, RomArt.Image>()
        for (dex in 1..t.dexCount) {
            val b = rom[table2 + (dex - 1) / 2].toInt() and 0xFF
            val pokemon = if ((dex - 1) % 2 == 0) b ushr 4 else b and 0x0F  // odd dex = high nybble

            val img = RomArt.Image(16, 32)
            // Each icon index owns four slots, so index 3 starts at slot 12, and its second frame
            // at slot 12 + ICON_OFFSET.
            val top = pokemon shl 2
            // Pixel value 0 is skipped, leaving it transparent; values 1 to 3 select
            // iconColors[0..2].
            fun iconsFrame(tile: Int, helix: Boolean, row: Int) {
                for (y in 0 until 16) for (x in 0 until 16) {
                    val idx = if (helix) {
                        iconsPixel(tile + y / 8 * 2 + x / 8, x % 8, y % 8)
                    } else {                   // left half mirrored into the right
                        iconsPixel(tile + y / 8 * 2, if (x < 8) x else 15 - x, y % 8)
                    }
                    if (idx != 0) img.argb[(row + y) * 16 + x] = t.iconColors[idx - 1]
                }
            }
            // Both frames stack into one 16x32 image, the first frame at rows 0-15 and the second
            // at rows 16-31.
            iconsFrame(top, helix = pokemon == ICON_HELIX, row = 0)
            iconsFrame(top + ICON_OFFSET, helix = pokemon == ICON_HELIX, row = 16)
            out[dex] = img
        }
        return out
    }

    /** Icons from a single sheet: $80 bytes per species, two frames of 2x2 tiles. */
    private fun pureIcons(rom: ByteArray, t: Gen1ArtTables, sheet: Pair<Int, Int>): Map<Int, RomArt.Image> {
        // Each species owns 0x80 bytes, eight 16-byte tiles ordered by row across both frames: the
        // top row holds frame 0's two tiles then frame 1's, and the bottom row repeats this order.
        val base = off(sheet.first, sheet.second)
        val table = off(t.monPartyData.first, t.monPartyData.second)
        val out = LinkedHashMap<Int, RomArt.Image>()
        for (dex in 1..t.dexCount) {
            // One species byte per dex number picks the block in the sheet, e.g. species 0x10
            // starts 0x800 bytes after base.
            val pokemon = rom[table + dex].toInt() and 0xFF
            val tile = base + pokemon * 0x80
            val img = RomArt.Image(16, 32)
            for (frame in 0 until 2) for (y in 0 until 16) for (x in 0 until 16) {
                val row = tile + ((y / 8 * 4 + frame * 2 + x / 8) * 16) + (y % 8) * 2
                val lo = rom[row].toInt() shr (7 - x % 8) and 1
                val hi = rom[row + 1].toInt() shr (7 - x % 8) and 1
                val idx = (hi shl 1) or lo
                if (idx != 0) img.argb[(frame * 16 + y) * 16 + x] = t.iconColors[idx - 1]
            }
            out[dex] = img
        }
        return out
    }

    /** Icons from two sheets: species below $80 in the first, the rest in the second. */
    private fun legacyIcons(rom: ByteArray, t: Gen1ArtTables): Map<Int, RomArt.Image> {
        // Both sheets must be set, which icons guarantees by calling this only when iconSheet2 is
        // present; this is the only table kind where both are non-null.
        val base = off(t.iconSheet!!.first, t.iconSheet!!.second)
        val ptrs = off(t.iconSheet2!!.first, t.iconSheet2!!.second)
        val table = off(t.monPartyData.first, t.monPartyData.second)
        val out = LinkedHashMap<Int, RomArt.Image>()
        for (dex in 1..t.dexCount) {
            // Species below 0x80 index the first sheet; from 0x80 up they index the second from
            // zero, e.g. species 0x85 starts at ptrs + 0x280.
            val species = rom[table + dex - 1].toInt() and 0xFF
            val page = if (species < 0x80) base + species * 0x80
                       else ptrs + (species - 0x80) * 0x80
            val img = RomArt.Image(16, 32)
            for (frame in 0 until 2) for (y in 0 until 16) for (x in 0 until 16) {
                // Unlike pureIcons, each frame's four tiles are contiguous: frame 0 uses tiles
                // 0-3, frame 1 tiles 4-7, each as a 2x2 block.
                val row = page + ((frame * 4 + y / 8 * 2 + x / 8) * 16) + (y % 8) * 2
                val lo = rom[row].toInt() shr (7 - x % 8) and 1
                val hi = rom[row + 1].toInt() shr (7 - x % 8) and 1
                val idx = (hi shl 1) or lo
                if (idx != 0) img.argb[(frame * 16 + y) * 16 + x] = t.iconColors[idx - 1]
            }
            out[dex] = img
        }
        return out
    }

    /** The town map - run-length bytes (high nybble tile, low nybble count) over 20x18 tiles, 0-terminated. */
    fun townMap(rom: ByteArray, t: Gen1ArtTables): RomArt.Image {
        // Fills the 160x144 image with 20x18 = 0x168 tile cells in row-major order; cell i lands
        // at tile column i % 20 and tile row i / 20.
        val tiles = off(t.townMapTiles.first, t.townMapTiles.second)
        val img = RomArt.Image(160, 144)
        var sp = off(t.townMap.first, t.townMap.second)
        var col = 0
        // Stops at a zero byte or once all 0x168 cells are painted, whichever comes first, so a
        // table without a terminator still stops after 360 cells.
        while (rom[sp] != 0.toByte() && col < 0x168) {
            val b = rom[sp].toInt() and 0xFF
            // A byte 0x43 paints tile 4 into three cells in a row; a low nybble of 0 paints
            // nothing but still moves past the byte.
            for (run in 0 until (b and 0x0F)) {
                val i = col++
                if (i < 0x168) for (y in 0 until 8) for (x in 0 until 8) {
                    // Each tile is 0x10 bytes, so only the first 16 tiles after the tile address
                    // are reachable. Every pixel, including value 0, takes a townMapColors entry
                    // directly.
                    val row = tiles + (b ushr 4) * 0x10 + y * 2
                    val lo = rom[row].toInt() shr (7 - x) and 1
                    val hi = rom[row + 1].toInt() shr (7 - x) and 1
                    img.argb[(i / 20 * 8 + y) * 160 + i % 20 * 8 + x] = t.townMapColors[(hi shl 1) or lo]
                }
            }
            sp++
        }
        return img
    }

    /** The 16x16 player sprite, 2x2 tiles. */
    fun player(rom: ByteArray, t: Gen1ArtTables): RomArt.Image {
        // Four tiles in order: top-left, top-right, bottom-left, bottom-right, each 16 bytes.
        val at = off(t.playerSprite.first, t.playerSprite.second)
        val img = RomArt.Image(16, 16)
        for (y in 0 until 16) for (x in 0 until 16) {
            val row = at + ((y / 8 * 2 + x / 8) * 16) + (y % 8) * 2
            val lo = rom[row].toInt() shr (7 - x % 8) and 1
            val hi = rom[row + 1].toInt() shr (7 - x % 8) and 1
            val idx = (hi shl 1) or lo
            // Pixel value 0 is left transparent; otherwise the value indexes playerColors, or
            // townMapColors when the table has none.
            if (idx != 0) img.argb[y * 16 + x] = (t.playerColors ?: t.townMapColors)[idx]
        }
        return img
    }

    // ----- balls ----------------------------------------------------------

    fun balls(rom: ByteArray): Map<Int, RomArt.Image> {
        // Without a CRC match the whole ball set is empty and extractTo writes no ball files.
        val at = ballTiles(rom) ?: return emptyMap()
        val out = LinkedHashMap<Int, RomArt.Image>()
        for ((item, colours) in GEN1_BALL_COLOURS) {
            val img = RomArt.Image(12, 12)
            for (y in 0 until 12) for (x in 0 until 12) {
                // Reads only the left tile column and mirrors it: x=0..5 reads columns 2..7, x=6
                // reads column 7, and x=11 reads column 2, giving a symmetric 12-pixel width.
                val sx = (x + 2).let { if (it < 8) it else 15 - it }
                // Skips the top tile's first four rows: y=0..3 read rows 4..7 of the top tile, and
                // y=4..11 read rows 0..7 of the tile 0x100 bytes later.
                val tile = at + ((y + 4) / 8) * 0x100
                val idx = px(rom, tile, sx, (y + 4) % 8)
                // Value 0 is transparent, 1 uses the pair's second colour, and 3 is always opaque
                // black, whatever the ball. Only value 2 depends on the ball: the first colour, or
                // for the Safari Ball the camouflage digit at (y, x), e.g. row 1 column 6 is '2',
                // giving SAFARI_CAMO[2].
                img.argb[y * 12 + x] = when (idx) {
                    0 -> 0
                    1 -> colours.second
                    3 -> 0xFF000000.toInt()
                    else -> if (item == SAFARI_BALL)
                                SAFARI_CAMO[(SAFARI_PATTERN[y][x] - '0').coerceIn(0, 3)]
                            else colours.first
                }
            }
            out[item] = img
        }
        return out
    }

    /** Offset of the ball's top tile, with the bottom tile $100 bytes after it, found by CRC. */
    private fun ballTiles(rom: ByteArray): Int? {
        // Scans every byte offset, not just tile boundaries, computing up to two CRCs of 16 bytes
        // each time, so the cost grows with ROM size.
        fun crcAt(tile: Int): Long = crc32(rom, tile, 16)

        // Keeps at + 0x100 + 16 within the ROM, since 17 * 16 = 0x110; a ROM shorter than that
        // makes limit negative and the result null.
        val limit = rom.size - 17 * 16
        var at = 0
        while (at <= limit) {
            if (crcAt(at) == BALL_TOP_CRC && crcAt(at + 0x100) == BALL_BOTTOM_CRC) return at
            at++
        }
        return null
    }

    /**
     * Shared 2bpp pixel read for the ball tiles; x counts from the left, at bit 7.
     */
    private fun px(rom: ByteArray, tile: Int, x: Int, y: Int): Int {
        val row = tile + y * 2
        val lo = rom[row].toInt() shr (7 - x) and 1
        val hi = rom[row + 1].toInt() shr (7 - x) and 1
        return (hi shl 1) or lo
    }

    // ----- export ---------------------------------------------------------

    /** Extracted ball sprite for an item in the Gen-1 games; null otherwise. */
    fun ballAsset(itemId: Int): String? =
        if (activeGame in BALL_GAMES && itemId in GEN1_BALL_COLOURS) "gen1/balls/ball-$itemId.png" else null

    /**
     * Same test as ballAsset, so a true result means ballAsset returns a path that extractTo
     * writes.
     */
    fun isBall(itemId: Int): Boolean = activeGame in BALL_GAMES && itemId in GEN1_BALL_COLOURS

    /** Writes the art of a known ROM under [dir] and returns the written paths;
     *  empty for an unknown ROM or one already scanned.
     */
    fun extractTo(rom: ByteArray, dir: Path): List<String> {
        // A ROM the randomiser recognises is keyed by its retail hash, so it reuses the retail
        // tables; any other ROM is keyed by its own SHA-1 in hex.
        val sha1 = GbRandomizer.recognise(rom)?.retailSha1 ?: sha1(rom).hex()
        val t = GAMES.firstOrNull { it.sha1 == sha1 } ?: return emptyList()
        // One stamp per VERSION and per first 12 hex digits of the hash; once present, later calls
        // for the same ROM return empty without reading anything.
        val stamp = dir.resolve("gen1/scanned-v$VERSION-${sha1.take(12)}")
        if (stamp.isFile) return emptyList()

        val written = mutableListOf<String>()
        // Writes are atomic per file, and each path is recorded only after its write returns.
        fun put(path: String, bytes: ByteArray) {
            dir.resolve(path).writeAtomically(bytes)
            written += path
        }

        // If any step throws, the stamp below is never written, so the next call for this ROM
        // tries the whole extraction again.
        put(t.fontPath, font(rom, t))
        for ((dex, img) in icons(rom, t)) put("${t.iconsDir}/$dex.png", img.png())
        put(t.townMapPath, townMap(rom, t).png())
        put(t.playerPath, player(rom, t).png())
        for ((item, img) in balls(rom)) put("gen1/balls/ball-$item.png", img.png())
        // Card extraction may return null, and then no card file is written while the rest still
        // counts.
        t.card?.let { tab ->
            Gen1TrainerCard.extract(rom, tab)?.let { put(Gen1TrainerCard.path(tab.style), it) }
        }

        // Written last, holding the number of written files, and marks the ROM as done.
        stamp.writeText(written.size.toString())
        return written
    }

    /** Reads the ROM and extracts its art on a background thread. */
    fun prefetch(filesDir: Path, rom: Path) {
        // The shuffle is cleared before reading, so a failed read or shuffle parse leaves none set
        // rather than the previous ROM's.
        background("garromex-gen1-art") {
            GbRandomizer.setShuffle(null)
            runCatching {
                val bytes = readRomFile(rom)
                // Has its own runCatching so a shuffle failure is only logged and extraction still
                // runs.
                runCatching { GbRandomizer.setShuffle(GbRandomizer.readShuffle(bytes)) }
                    .onFailure { Logs.w("Gen1Art: shuffle failed", it) }
                // RomArt.announce runs only when files were written, not for an unknown ROM or one
                // already stamped.
                if (extractTo(bytes, RomArt.dir(filesDir)).isNotEmpty()) RomArt.announce()
            }.onFailure { Logs.w("Gen1Art: failed", it) }
        }
    }
}
