package com.garromex.app.companion.data

import okio.Path

object NdsArt {

    private class NameBanks(
        val msg: String,
        val species: Int,
        val moves: Int,
        val items: Int,
        val places: Int,
        val types: Int,
        val abilities: Int,
    ) {
        /**
         * Each text bank sits one index below its names bank. For NAMES_PLATINUM, items 392 gives
         * 391 and moves 647 gives 646.
         */
        val itemText: Int get() = items - 1
        val moveText: Int get() = moves - 1
    }

    const val BLACK2_DEX = "nds/black2/dex.tsv"
    const val BLACK2_FRONT = "nds/black2/front"
    const val BLACK2_ICONS = "nds/black2/pokemon"
    const val BLACK2_ITEMS = "nds/black2/items"
    const val BLACK2_MAP = "black2_unova"
    private const val BLACK2_OTHER_ZONE = 424
    const val BLACK2_PLAYER = "b2_player"

    const val BLACK_DEX = "nds/black/dex.tsv"
    const val BLACK_EGG = 650
    const val BLACK_FRONT = "nds/black/front"
    const val BLACK_ICONS = "nds/black/pokemon"
    const val BLACK_ITEMS = "nds/black/items"
    const val BLACK_MAP = "black_unova"
    const val BLACK_PLAYER = "bw_player"

    const val BOUNDLESS_DEX = "nds/boundless/dex.tsv"
    const val BOUNDLESS_FRONT = "nds/boundless/front"
    const val BOUNDLESS_ICONS = "nds/boundless/pokemon"
    const val BOUNDLESS_ITEMS = "nds/boundless/items"
    const val BOUNDLESS_MAP = "boundless_map"

    const val DIAMOND_ICONS = "nds/diamond/pokemon"
    const val DIAMOND_ITEMS = "nds/diamond/items"

    private const val DP_ITEMS = 465
    private const val EGG = 494
    private const val GRISEOUS_ORB = 112

    const val HEARTFELT_DEX = "nds/heartfelt/dex.tsv"
    const val HEARTFELT_FRONT = "nds/heartfelt/front"
    private const val HEARTFELT_HIDDEN_ABILITIES = 7
    const val HEARTFELT_ICONS = "nds/heartfelt/pokemon"
    const val HEARTFELT_ITEMS = "nds/heartfelt/items"
    private const val HEARTFELT_LEARNSET = 41
    private const val HEARTFELT_MACHINE_BITS = 14

    const val HEARTGOLD_FRONT = "nds/heartgold/front"
    const val HEARTGOLD_DEX = "nds/heartgold/dex.tsv"
    const val HEARTGOLD_ICONS = "nds/heartgold/pokemon"
    const val HEARTGOLD_ITEMS = "nds/heartgold/items"

    private const val MEW = 151
    private const val MOVE_RETURN = 216

    const val ORIGIN_DEX = "nds/originhg/dex.tsv"
    const val ORIGIN_EGG = 2000
    const val ORIGIN_FRONT = "nds/originhg/front"
    const val ORIGIN_ICONS = "nds/originhg/pokemon"
    const val ORIGIN_ITEMS = "nds/originhg/items"

    const val PLATINUM_FRONT = "nds/platinum/front"
    const val PLATINUM_DEX = "nds/platinum/dex.tsv"
    const val PLATINUM_HEAD_F = "player_dawn"
    const val PLATINUM_HEAD_M = "player_lucas"
    const val PLATINUM_ICONS = "nds/platinum/pokemon"
    const val PLATINUM_ITEMS = "nds/platinum/items"
    const val PLATINUM_MAP = "platinum_sinnoh"

    const val REDUX_DEX = "nds/redux/dex.tsv"
    const val REDUX_FRONT = "nds/redux/front"
    const val REDUX_ICONS = "nds/redux/pokemon"
    const val REDUX_ITEMS = "nds/redux/items"

    const val RENEGADE_DEX = "nds/renegade/dex.tsv"
    const val RENEGADE_FRONT = "nds/renegade/front"
    const val RENEGADE_ICONS = "nds/renegade/pokemon"
    const val RENEGADE_ITEMS = "nds/renegade/items"

    private const val VERSION = 13

    const val WHITE_DEX = "nds/white/dex.tsv"

    /**
     * Volatile makes a write visible to other threads, but nothing makes a read followed by an
     * assign atomic.
     */
    @Volatile
    var dir: Path? = null

    @Volatile
    var names: Names? = null

    val PLATINUM_MAP_CROP = intArrayOf(20, 0, 236, 168)

    /**
     * Any single non-digit separates the two fields and the second must be exactly two digits, so
     * 4'07" yields 4 and 07 while 4'7" does not match.
     */
    private val HEIGHT_TEXT = Regex("(\\d+)\\D(\\d{2})")
    /**
     * Exactly one decimal digit is accepted, so "13.2 lbs" yields 13 and 2, but "13 lbs" does not
     * match.
     */
    private val WEIGHT_TEXT = Regex("(\\d+)\\.(\\d) lbs")

    private val GEN5_BLACK_FILES = Gen5Files(
        BLACK_ICONS, BLACK_ITEMS, BLACK_DEX, BLACK_FRONT,
        iconPalettesBlack, itemIconsBlack, "/a/0/8/5", BLACK_MAP, this::blackTown, BLACK_PLAYER, this::blackCursor,
        listOf(0 to intArrayOf(4), 3 to intArrayOf(19), 4 to intArrayOf(20), 5 to intArrayOf(23, 19)),
        235, 260, 182, 668,
    )

    /**
     * Identical to GEN5_BLACK_FILES except for WHITE_DEX and 236 in place of 235.
     */
    private val GEN5_WHITE_FILES = Gen5Files(
        BLACK_ICONS, BLACK_ITEMS, WHITE_DEX, BLACK_FRONT,
        iconPalettesBlack, itemIconsBlack, "/a/0/8/5", BLACK_MAP, this::blackTown, BLACK_PLAYER, this::blackCursor,
        listOf(0 to intArrayOf(4), 3 to intArrayOf(19), 4 to intArrayOf(20), 5 to intArrayOf(23, 19)),
        236, 260, 182, 668,
    )

    /**
     * Only this set passes the trailing 8.
     */
    private val GEN5_BLACK2_FILES = Gen5Files(
        BLACK2_ICONS, BLACK2_ITEMS, BLACK2_DEX, BLACK2_FRONT,
        iconPalettesBlack2, itemIconsBlack2, "/a/0/8/4", BLACK2_MAP, this::black2Town, BLACK2_PLAYER,
        this::black2Cursor,
        listOf(0 to intArrayOf(4), 3 to intArrayOf(4), 4 to intArrayOf(20), 5 to intArrayOf(23, 19)),
        442, 464, 374, 709, 8,
    )

    /**
     * Read as x, y, width, height, the four blocks tile a 96 by 96 area with no overlap.
     */
    private val BLACK_FRONT_BLOCKS: List<List<Int>> = listOf(
        listOf(0, 0, 64, 64),
        listOf(64, 0, 32, 64),
        listOf(0, 64, 64, 32),
        listOf(64, 64, 32, 32),
    )

    /**
     * NAMES_ORIGIN repeats the Japanese HeartGold banks. NAMES_BLACK_JA differs from NAMES_BLACK
     * only in its moves bank, 204 against 203.
     */
    private val NAMES_PLATINUM = NameBanks("/msgdata/pl_msg.narc", 412, 647, 392, 433, 624, 610)
    private val NAMES_DIAMOND = NameBanks("/msgdata/msg.narc", 362, 588, 344, 382, 565, 552)
    private val NAMES_HEARTGOLD = NameBanks("/a/0/2/7", 237, 750, 222, 279, 735, 720)
    private val NAMES_HEARTGOLD_KO = NameBanks("/a/0/2/7", 233, 743, 220, 274, 728, 715)
    private val NAMES_HEARTGOLD_JA = NameBanks("/a/0/2/7", 232, 739, 219, 272, 724, 711)
    private val NAMES_ORIGIN = NameBanks("/a/0/2/7", 232, 739, 219, 272, 724, 711)
    private val NAMES_BLACK = NameBanks("/a/0/0/2", 70, 203, 54, 89, 199, 182)
    private val NAMES_BLACK2 = NameBanks("/a/0/0/2", 90, 403, 64, 109, 398, 374)
    private val NAMES_BLACK_JA = NameBanks("/a/0/0/2", 70, 204, 54, 89, 199, 182)

    /** The Fighting type's name in each language, mapped to that language's code letter. */
    private val FIGHTING: Map<String, Char> = mapOf(
        "FIGHTING" to 'E',
        "COMBAT" to 'F',
        "KAMPF" to 'D',
        "LOTTA" to 'I',
        "LUCHA" to 'S',
        "\u304b\u304f\u3068\u3046" to 'J',
        "\uaca9\ud22c" to 'K',
    )

    /**
     * The fourth number equals the abilities bank of the NameBanks for the same language, 720
     * here. Each SoulSilver entry differs from its HeartGold one only by one more in the second
     * number.
     */
    private val DEX_HEARTGOLD = DexFiles("/a/0/2/7", 803, 816, 720,
        "/a/0/7/4", "/a/0/0/2", "/a/1/3/8",
        "/a/0/3/3", "/a/0/3/4", "/a/0/0/4", HEARTGOLD_DEX, HEARTGOLD_FRONT)

    private val DEX_SOULSILVER = DexFiles("/a/0/2/7", 804, 816, 720,
        "/a/0/7/4", "/a/0/0/2", "/a/1/3/8",
        "/a/0/3/3", "/a/0/3/4", "/a/0/0/4", HEARTGOLD_DEX, HEARTGOLD_FRONT)

    private val DEX_HEARTGOLD_KO = DexFiles("/a/0/2/7", 796, 809, 715,
        "/a/0/7/4", "/a/0/0/2", "/a/1/3/8",
        "/a/0/3/3", "/a/0/3/4", "/a/0/0/4", HEARTGOLD_DEX, HEARTGOLD_FRONT)

    private val DEX_HEARTGOLD_JA = DexFiles("/a/0/2/7", 791, 803, 711,
        "/a/0/7/4", "/a/0/0/2", "/a/1/3/8",
        "/a/0/3/3", "/a/0/3/4", "/a/0/0/4", HEARTGOLD_DEX, HEARTGOLD_FRONT)

    private val DEX_SOULSILVER_JA = DexFiles("/a/0/2/7", 792, 803, 711,
        "/a/0/7/4", "/a/0/0/2", "/a/1/3/8",
        "/a/0/3/3", "/a/0/3/4", "/a/0/0/4", HEARTGOLD_DEX, HEARTGOLD_FRONT)

    private val DEX_SOULSILVER_KO = DexFiles("/a/0/2/7", 797, 809, 715,
        "/a/0/7/4", "/a/0/0/2", "/a/1/3/8",
        "/a/0/3/3", "/a/0/3/4", "/a/0/0/4", HEARTGOLD_DEX, HEARTGOLD_FRONT)

    private val DEX_PLATINUM = DexFiles("/msgdata/pl_msg.narc", 706, 711, 610,
        "/application/zukanlist/zkn_data/zukan_data_gira.narc", "/poketool/personal/pl_personal.narc",
        "/poketool/pl_pokezukan.narc", "/poketool/personal/wotbl.narc", "/poketool/personal/evo.narc",
        "/poketool/pokegra/pl_pokegra.narc", PLATINUM_DEX, PLATINUM_FRONT)

    /**
     * Same source files and banks as DEX_PLATINUM; only the output dex and front paths differ.
     */
    private val DEX_RENEGADE = DexFiles("/msgdata/pl_msg.narc", 706, 711, 610,
        "/application/zukanlist/zkn_data/zukan_data_gira.narc", "/poketool/personal/pl_personal.narc",
        "/poketool/pl_pokezukan.narc", "/poketool/personal/wotbl.narc", "/poketool/personal/evo.narc",
        "/poketool/pokegra/pl_pokegra.narc", RENEGADE_DEX, RENEGADE_FRONT)

    /**
     * Pocket 3 opened gives "nds/heartgold/bag/pocket_3_on".
     */
    fun heartGoldPocket(pocket: Int, open: Boolean): String =
        "nds/heartgold/bag/pocket_${pocket}_${if (open) "on" else "off"}"

    fun blackTown(kind: Int): String = "bw_town_$kind"

    fun blackCursor(frame: Int): String = "bw_cursor_$frame"

    fun black2Town(kind: Int): String = "b2_town_$kind"

    fun black2Cursor(frame: Int): String = "b2_cursor_$frame"

    fun gen5Player(game: GameKind): String = if (isBw2(game)) BLACK2_PLAYER else BLACK_PLAYER

    fun gen5Cursor(game: GameKind, frame: Int): String =
        if (isBw2(game)) black2Cursor(frame) else blackCursor(frame)

    fun platinumBlock(shape: Int, variant: Int): String = "pt_block_${shape}_$variant"

    /** Collapses whitespace runs to single spaces; blank text or a lone "?" reads as null. */
    private fun oneLine(s: String): String? {
        // U+2019 becomes an ASCII apostrophe before splitting. Leading or trailing whitespace
        // leaves empty pieces that trim then drops, so " Mr.\nMime " gives "Mr. Mime".
        val line = Regex("\\s+").split(s.replace('\u2019', '\'')).joinToString(" ").trim()
        return if (line.isEmpty() || line == "?") null else line
    }
}
