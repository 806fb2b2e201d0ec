/*
 * Reads DS ROM images through their header, file name table and allocation table, and turns the
 * NARC archives inside into PNG icons, sprites and region maps, tab-separated dex files, binary
 * move sidecars, and in-memory tables for hack support and save editing. extractTo is the export
 * path: it identifies the game from the header code and revision, picks a per-game descriptor
 * (NameBanks, DexFiles or Gen5Files), and hands the open FileHandle to the Gen 4, Gen 5 and
 * hack-specific exporters. Every exporter shares the helpers at the bottom: file locates a cart
 * file, Narc splits it into members, palettes and ncgrData decode colours and tiles, and the draw
 * functions paint them. The public read functions each open the ROM themselves, and several of
 * them call readNames, which opens it a second time.
 */
package com.garromex.app.companion.data

import okio.Path
import okio.FileSystem
import kotlin.math.roundToInt
import okio.FileHandle
import okio.use
import kotlin.math.max
import kotlin.math.min
import com.garromex.app.companion.data.save.Gen5GameData
import com.garromex.app.companion.data.save.SaveEditorHacks
import com.garromex.app.companion.data.save.Gen4GameData
import com.garromex.app.companion.data.save.Gen5Layout
import com.garromex.app.companion.data.save.Gen4Layout

/**
 * Apart from the two volatile fields, the object keeps no state between calls. Each public entry
 * point opens the ROM path it is given with okio's system file system and closes it before
 * returning, so calls for different ROMs never share a handle.
 */
object NdsArt {
    /**
     * Member indices of the text banks inside the message archive msg for one game or language:
     * species, move, item, place, type and ability names. The description banks are not stored;
     * they are derived from the name banks below.
     */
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
         * For NAMES_PLATINUM, items is 392, so item descriptions are read from member 391.
         * readNames keeps those descriptions only when the bank has exactly as many lines as the
         * item names, so a wrong guess yields no descriptions rather than shifted ones.
         */
        val itemText: Int get() = items - 1
        val moveText: Int get() = moves - 1
    

    }
    /**
     * Output paths are relative to the output directory. The .tsv entries are written by dex,
     * dexBlack or dexOrigin. The folder entries receive one PNG per species or item id. The bare
     * names are file stems for region-map images, written under regionmap/.
     */
    const val BLACK2_DEX = "nds/black2/dex.tsv"
    const val BLACK2_FRONT = "nds/black2/front"
    const val BLACK2_ICONS = "nds/black2/pokemon"
    const val BLACK2_ITEMS = "nds/black2/items"
    const val BLACK2_MAP = "black2_unova"
    /**
     * boundlessTownMap drops every town-map marker record whose first u16 equals this value,
     * before it numbers the markers it keeps.
     */
    private const val BLACK2_OTHER_ZONE = 424
    const val BLACK2_PLAYER = "b2_player"

    const val BLACK_DEX = "nds/black/dex.tsv"
    /**
     * Egg id passed to every Gen 5 MonIcons. It is one past the 649 species the Gen 5 dex covers.
     */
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

    /**
     * Length to which readSaveTablesOf truncates the Platinum pocket table when it handles
     * Diamond/Pearl.
     */
    private const val DP_ITEMS = 465
    /**
     * Egg id for Gen 4 retail MonIcons, one past species 493. The Gen 4 icon loop in extractTo
     * runs up to and including this id.
     */
    private const val EGG = 494
    /**
     * Item index that readSaveTablesOf sets to -1 in the Diamond/Pearl pocket table.
     */
    private const val GRISEOUS_ORB = 112

    const val HEARTFELT_DEX = "nds/heartfelt/dex.tsv"
    const val HEARTFELT_FRONT = "nds/heartfelt/front"
    private const val HEARTFELT_HIDDEN_ABILITIES = 7
    const val HEARTFELT_ICONS = "nds/heartfelt/pokemon"
    const val HEARTFELT_ITEMS = "nds/heartfelt/items"
    /**
     * Maximum number of level-up entries per species in the single learnset table read by dex and
     * heartfeltSaveTables. At 4 bytes each, 41 entries give the 164-byte stride used there.
     */
    private const val HEARTFELT_LEARNSET = 41
    private const val HEARTFELT_MACHINE_BITS = 14

    const val HEARTGOLD_FRONT = "nds/heartgold/front"
    const val HEARTGOLD_DEX = "nds/heartgold/dex.tsv"
    const val HEARTGOLD_ICONS = "nds/heartgold/pokemon"
    const val HEARTGOLD_ITEMS = "nds/heartgold/items"

    /**
     * dexOrigin and originSaveTables give this species every non-zero machine move.
     */
    private const val MEW = 151
    /**
     * dexOrigin and originSaveTables mark this move as learnable for every species.
     */
    private const val MOVE_RETURN = 216

    const val ORIGIN_DEX = "nds/originhg/dex.tsv"
    /**
     * extractOrigin writes the egg icon under this number, as nds/originhg/pokemon/2000.png.
     */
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

    @Volatile
    var dir: Path? = null

    @Volatile
    var names: Names? = null

    /**
     * Crop box given as left, top, right and bottom on the 256x192 canvas that townMap draws. The
     * resulting map image is 216 by 168 pixels: 236 - 20 wide and 168 - 0 tall.
     */
    val PLATINUM_MAP_CROP = intArrayOf(20, 0, 236, 168)

    /**
     * Matches a feet-and-inches height such as 5'07: the inch group must have two digits, and any
     * single non-digit may separate the groups. dex turns 5'07 into 5 * 12 + 7 = 67 inches.
     */
    private val HEIGHT_TEXT = Regex("(\\d+)\\D(\\d{2})")
    /**
     * Matches a pound weight with one decimal, such as 13.2 lbs. dex turns that into 132 tenths of
     * a pound.
     */
    private val WEIGHT_TEXT = Regex("(\\d+)\\.(\\d) lbs")

    /**
     * The four numbers after the town cells are the description, category, abilities and regional
     * member indices. White differs from Black only in its dex path and its description bank (236
     * instead of 235). Each town-cell pair maps a town kind to the cells stacked into its 16-pixel
     * sprite, so kind 5 draws cell 23 and then cell 19 on top.
     */
    private val GEN5_BLACK_FILES = Gen5Files(
        BLACK_ICONS, BLACK_ITEMS, BLACK_DEX, BLACK_FRONT,
        iconPalettesBlack, itemIconsBlack, "/a/0/8/5", BLACK_MAP, this::blackTown, BLACK_PLAYER, this::blackCursor,
        listOf(0 to intArrayOf(4), 3 to intArrayOf(19), 4 to intArrayOf(20), 5 to intArrayOf(23, 19)),
        235, 260, 182, 668,
    )

    private val GEN5_WHITE_FILES = Gen5Files(
        BLACK_ICONS, BLACK_ITEMS, WHITE_DEX, BLACK_FRONT,
        iconPalettesBlack, itemIconsBlack, "/a/0/8/5", BLACK_MAP, this::blackTown, BLACK_PLAYER, this::blackCursor,
        listOf(0 to intArrayOf(4), 3 to intArrayOf(19), 4 to intArrayOf(20), 5 to intArrayOf(23, 19)),
        236, 260, 182, 668,
    )

    /**
     * The trailing 8 is iconBase, so Black 2 icon graphics start at member 8 of /a/0/0/7 instead
     * of the default 7. The Redux and Boundless descriptors are copies of this one with some
     * fields replaced.
     */
    private val GEN5_BLACK2_FILES by lazy { Gen5Files(
        BLACK2_ICONS, BLACK2_ITEMS, BLACK2_DEX, BLACK2_FRONT,
        iconPalettesBlack2, itemIconsBlack2, "/a/0/8/4", BLACK2_MAP, this::black2Town, BLACK2_PLAYER,
        this::black2Cursor,
        listOf(0 to intArrayOf(4), 3 to intArrayOf(4), 4 to intArrayOf(20), 5 to intArrayOf(23, 19)),
        442, 464, 374, 709, 8,
    ) }

    /**
     * Layout of the 96x96 Gen 5 front sprite as four tile blocks, each given as x, y, width and
     * height. dexBlack reads tiles in sequence, so the 64x64 block takes tiles 0-63, the 32x64
     * block 64-95, the 64x32 block 96-127 and the 32x32 block 128-143. That is 144 tiles of 32
     * bytes, or the 0x1200 bytes dexBlack requires.
     */
    private val BLACK_FRONT_BLOCKS: List<List<Int>> = listOf(
        listOf(0, 0, 64, 64),
        listOf(64, 0, 32, 64),
        listOf(0, 64, 64, 32),
        listOf(64, 64, 32, 32),
    )

    /**
     * Arguments are msg, species, moves, items, places, types and abilities. The Japanese and
     * Korean HeartGold banks sit a few members below the other languages', and NAMES_ORIGIN uses
     * the same numbers as the Japanese layout. NAMES_BLACK_JA differs from NAMES_BLACK only in its
     * move bank.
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
     * Arguments follow DexFiles: the message archive, the entries, names and abilities banks, then
     * the zukan, personal, words, learnsets, evolutions and pics archives. Across the six
     * HeartGold/SoulSilver variants only the three bank numbers change: the entries bank differs
     * by version and language, and the names and abilities banks by language. All six write to the
     * same HEARTGOLD_DEX and front folder.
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

    /**
     * Renegade reads the same Platinum archives and banks as DEX_PLATINUM. It differs only in
     * where its rows and sprites are written.
     */
    private val DEX_PLATINUM = DexFiles("/msgdata/pl_msg.narc", 706, 711, 610,
        "/application/zukanlist/zkn_data/zukan_data_gira.narc", "/poketool/personal/pl_personal.narc",
        "/poketool/pl_pokezukan.narc", "/poketool/personal/wotbl.narc", "/poketool/personal/evo.narc",
        "/poketool/pokegra/pl_pokegra.narc", PLATINUM_DEX, PLATINUM_FRONT)

    private val DEX_RENEGADE = DexFiles("/msgdata/pl_msg.narc", 706, 711, 610,
        "/application/zukanlist/zkn_data/zukan_data_gira.narc", "/poketool/personal/pl_personal.narc",
        "/poketool/pl_pokezukan.narc", "/poketool/personal/wotbl.narc", "/poketool/personal/evo.narc",
        "/poketool/pokegra/pl_pokegra.narc", RENEGADE_DEX, RENEGADE_FRONT)

    /**
     * File stem for one bag-pocket frame; bagPockets appends .png. For example, pocket 3 drawn
     * open becomes nds/heartgold/bag/pocket_3_on.png.
     */
    fun heartGoldPocket(pocket: Int, open: Boolean): String =
        "nds/heartgold/bag/pocket_${pocket}_${if (open) "on" else "off"}"

    fun blackTown(kind: Int): String = "bw_town_$kind"

    fun blackCursor(frame: Int): String = "bw_cursor_$frame"

    fun black2Town(kind: Int): String = "b2_town_$kind"

    fun black2Cursor(frame: Int): String = "b2_cursor_$frame"

    /**
     * isBw2 selects the Black 2 stem. Every other game kind gets the Black/White player stem.
     */
    fun gen5Player(game: GameKind): String = if (game.isBw2()) BLACK2_PLAYER else BLACK_PLAYER

    fun gen5Cursor(game: GameKind, frame: Int): String =
        if (game.isBw2()) black2Cursor(frame) else blackCursor(frame)

    /**
     * townMap uses this for its block icons. variant is the position in the palette list 5, 6, 7,
     * so shape 0 drawn with palette 7 is written as pt_block_0_2.
     */
    fun platinumBlock(shape: Int, variant: Int): String = "pt_block_${shape}_$variant"

    /** Collapses whitespace runs to single spaces; blank text or a lone "?" reads as null. */
    private fun oneLine(s: String): String? {
        // The curly apostrophe is replaced before splitting, so "It’s" and "It's" come out the
        // same. An all-whitespace input splits into empty strings, joins to a single space, trims
        // to empty, and returns null.
        val line = Regex("\\s+").split(s.replace('\u2019', '\'')).joinToString(" ").trim()
        return if (line.isEmpty() || line == "?") null else line
    }

    /**
     * Extracts menu icons, item icons, dex art, move data and related assets from the DS ROM at [rom]
     * into [dir]. A stamp file records what was built, so a ROM that is already up to date is skipped.
     * Returns false for an unsupported ROM, one already up to date, or a failed extraction.
     */
    fun extractTo(rom: Path, dir: Path): Boolean = FileSystem.SYSTEM.openReadOnly(rom).use { h ->
        val header = h.read(0L, 512)
        // The four-letter game code sits at header byte 12 and the revision at byte 30. Together
        // they pick the game, and both go into the stamp, so a different revision of the same code
        // is exported again.
        val code = asciiString(header, 12, 4)
        val rev = header[30].toInt() and 0xFF
        val platinum = isPlatinum(code, rev)
        val hgss = isHgss(code, rev)
        // Reader for arbitrary ROM offsets, handed to the hack detectors so they probe the ROM
        // through the same open handle.
        val romReader = { off: Long, len: Int -> h.read(off, len) }
        // Retail codes match only at revision 0; other revisions are matched through portIs.
        val white = (code == "IRAO" || code == "IRAF") && rev == 0 || portIs(code, rev, GameKind.WHITE)
        // black is also true for White, and black2 for White 2. The later branches therefore treat
        // each pair as one family, and only the stamp folder and the Gen5Files choice tell the two
        // apart.
        val black = (code == "IRBO" || code == "IRBF") && rev == 0 || portIs(code, rev, GameKind.BLACK) || white
        val white2 = code == "IRDO" && rev == 0 || portIs(code, rev, GameKind.WHITE2)
        val black2 = code == "IREO" && rev == 0 || portIs(code, rev, GameKind.BLACK2) || white2
        // ROM hacks keep a base game code and are recognized by their contents.
        val originHg = OriginHeartGold.matches(romReader)
        val renegade = platinum && RenegadePlatinum.matches(romReader)
        val heartfelt = hgss && HeartfeltGold.matches(romReader)
        val redux = black2 && Black2Redux.matches(romReader)
        // Boundless is only probed when the code is IMWE. buildOf returns null for a build it does
        // not recognise, in which case boundless stays false.
        val boundlessBuild = if (code == "IMWE") BoundlessBlack2.buildOf(romReader) else null
        val boundless = boundlessBuild != null
        val diamond = isDiamondPearl(code)
        // A ROM that matches no family returns false here, before anything is written. heartfelt
        // implies hgss, renegade implies platinum and redux implies black2, so those flags need no
        // term of their own in this check.
        if (!platinum && !hgss && !black && !black2 && !originHg && !diamond && !boundless) return false
        // The order of these cases decides which stamp a ROM gets: a hack wins over its base game,
        // so a Redux ROM, which is also black2, stamps nds/redux-built. The else case is reached
        // only by hgss, since every other flag that passed the check above has its own case.
        val out = dir.resolve(
            when {
                boundless -> "nds/boundless-built"
                originHg -> "nds/originhg-built"
                heartfelt -> "nds/heartfelt-built"
                renegade -> "nds/renegade-built"
                redux -> "nds/redux-built"
                white2 -> "nds/white2-built"
                black2 -> "nds/black2-built"
                white -> "nds/white-built"
                black -> "nds/black-built"
                platinum -> "nds/platinum-built"
                diamond -> "nds/diamond-built"
                else -> "nds/heartgold-built"
            }
        )
        // A randomized ROM of this game adds the checksums of its shuffled data files to the stamp.
        val shuffleSuffix = DsRandomizer.shuffle?.takeIf { it.game.code == code }?.let {
            // These are the personal, learnset and evolution archives of each family. The middle
            // case covers every ROM that is neither Platinum nor Gen 5; the else case covers Gen
            // 5.
            val paths = when {
                platinum -> Triple(
                    "/poketool/personal/pl_personal.narc",
                    "/poketool/personal/wotbl.narc",
                    "/poketool/personal/evo.narc"
                )
                !black && !black2 -> Triple("/a/0/0/2", "/a/0/3/3", "/a/0/3/4")
                else -> Triple("/a/0/1/6", "/a/0/1/8", "/a/0/1/9")
            }
            listOf(paths.first, paths.second, paths.third).joinToString("") { path ->
                " " + (file(h, header, path)?.let { crc32(it) } ?: 0L)
            }
        } ?: ""
        // Redux also adds the CRC32 of /a/0/1/6, so a change to that archive changes the stamp
        // even though the header stays the same.
        val reduxSuffix = if (redux) " " + (file(h, header, "/a/0/1/6")?.let { crc32(it) } ?: 0L) else ""
        // Build V1_0 adds nothing, so stamps written for that build stay valid. Any later build
        // appends its version.
        val versionSuffix =
            if (boundlessBuild != null && boundlessBuild != BoundlessBlack2.V1_0) " " + boundlessBuild.version else ""
        // For example, a revision 0 ROM with code IRBO and no suffixes is stamped "v13 IRBO 0". A
        // ROM is exported again whenever this string differs from the stored one, so changing any
        // part of it, the leading literal included, rebuilds every ROM.
        val build = "v13 $code $rev$reduxSuffix" +
            (if (heartfelt) " dex" else "") + (if (boundless) " dex map" else "") + versionSuffix + shuffleSuffix
        // A matching stamp means this exact build was already exported, so false is returned
        // although nothing failed. A stamp that cannot be read counts as a mismatch, through
        // runCatching.
        if (out.isFile && runCatching { out.readText() }.getOrNull() == build) return false
        // Each hack branch writes the stamp only after its exporter succeeds, so a failed export
        // is tried again on the next call.
        if (originHg) {
            if (!extractOrigin(h, header, dir)) return false
            out.writeText(build)
            return true
        }
        if (heartfelt) {
            if (!extractHeartfelt(h, header, dir)) return false
            out.writeText(build)
            return true
        }
        if (boundless) {
            // Boundless tables are read from the decompressed ARM9 binary. A missing binary, or a
            // build whose table offsets fall outside it, aborts before any image is drawn.
            val arm9 = Gen5Lz.arm9(h, header)?.bytes ?: return false
            val bf = boundlessFiles(arm9, boundlessBuild!!) ?: return false
            if (!extractGen5(h, header, dir, bf)) return false
            out.writeText(build)
            return true
        }
        // Gen 4 branch, which exports in this order: icons, item icons, map or PokéGear art, dex,
        // then move data. Only a missing icon archive fails it; every later part is optional, and
        // the stamp is written regardless.
        if (!black && !black2) {
            val (iconPath, palIdx) = gen4IconSource(h, platinum, diamond, renegade)
            val icons = file(h, header, iconPath) ?: return false
            val menu = Narc(icons)
            val menuPal = palettes(menu.member(0))
            val menuRoot = when {
                renegade -> "nds/renegade/pokemon"
                platinum -> "nds/platinum/pokemon"
                diamond -> "nds/diamond/pokemon"
                else -> "nds/heartgold/pokemon"
            }
            // Covers dex numbers 1 through 494, and 494 is the EGG id that MonIcons uses. Dex N is
            // member N + 7. Its palette is picked by the per-species table, with palette 0 where
            // that table is too short.
            for (dex in 1..494) {
                val p = menuPal.getOrNull(palIdx.getOrNull(dex)?.toInt() ?: 0) ?: continue
                val icon = icon(menu.member(dex + 7), p) ?: continue
                write(dir, "$menuRoot/$dex.png", icon.png())
            }
            val itemIcons = file(
                h,
                header,
                when {
                    platinum || diamond -> "/itemtool/itemdata/item_icon.narc"
                    else -> "/a/0/1/8"
                }
            )
            if (itemIcons != null) {
                val item = Narc(itemIcons)
                val root = when {
                    renegade -> "nds/renegade/items"
                    platinum -> "nds/platinum/items"
                    diamond -> "nds/diamond/items"
                    else -> "nds/heartgold/items"
                }
                // Built-in tables map item ids to packed member pairs. Renegade uses the Platinum
                // table because platinum is also true for it.
                val items = when {
                    platinum -> itemIconsPlatinum
                    diamond -> itemIconsDiamond
                    else -> itemIconsHeartGold
                }
                // Each entry packs the image member in the high half and the palette member in the low half.
                for ((itemId, packed) in items) {
                    // For example, a packed value of 0x00050004 draws member 5 with the first
                    // palette in member 4. An item whose palette or image is missing is skipped.
                    val ip = palettes(item.member(packed and 0xFFFF)).firstOrNull() ?: continue
                    write(dir, "$root/$itemId.png", icon(item.member(packed ushr 16), ip, 32)?.png() ?: continue)
                }
            }

            // Diamond/Pearl gets no town map, PokéGear, bag or dex export.
            if (!diamond) {
                if (platinum) {
                    file(h, header, "/graphic/tmap_gra.narc")?.let { townMap(Narc(it), dir) }
                    dex(h, header, dir, if (renegade) DEX_RENEGADE else DEX_PLATINUM)
                } else {
                    file(h, header, "/a/1/4/4")?.let { pokegear(Narc(it), dir) }
                    file(h, header, "/a/0/1/5")?.let { bagPockets(Narc(it), dir) }
                    // The fourth letter of the code picks the language: J and K have their own
                    // banks, and anything else uses the default ones. The IPG prefix picks the
                    // SoulSilver entries bank.
                    val files = when (code[3]) {
                        'J' -> if (code.startsWith("IPG")) DEX_SOULSILVER_JA else DEX_HEARTGOLD_JA
                        'K' -> if (code.startsWith("IPG")) DEX_SOULSILVER_KO else DEX_HEARTGOLD_KO
                        else -> if (code.startsWith("IPG")) DEX_SOULSILVER else DEX_HEARTGOLD
                    }
                    dex(h, header, dir, files)
                }
            }
            // Move data; skipped for Renegade, Diamond/Pearl and Sacred Gold.
            if (!renegade && !diamond && !(hgss && SacredGold.matches(romReader)))
                moveStats(h, header, dir, if (platinum) "/poketool/waza/pl_waza_tbl.narc" else "/a/0/1/1", false,
                    if (platinum) "nds/platinum/moves.bin" else "nds/heartgold/moves.bin")
            out.writeText(build)
            return true
        }
        // Gen 5 branch. Redux builds its descriptor from tables read off the ROM and returns false
        // when that fails. The category change that follows applies only to Black and White.
        val files = when {
            redux -> reduxFiles(h, code == "IRDO") ?: return false
            black2 -> GEN5_BLACK2_FILES
            white -> GEN5_WHITE_FILES
            else -> GEN5_BLACK_FILES
        }.let {
            // Japanese Black/White builds use a different member index here.
            if (!black2 && code[3] == 'J') it.copy(category = 257) else it
        }
        // Moves come after extractGen5, so when icon export fails, no move sidecar and no stamp
        // are written.
        if (!extractGen5(h, header, dir, files)) return false
        // Move data for this generation; Redux skips it.
        if (!redux)
            moveStats(h, header, dir, "/a/0/2/1", true, if (black2) "nds/black2/moves.bin" else "nds/black/moves.bin")

        out.writeText(build)
        return true
    }

    /**
     * Copies three bytes of every move record into a sidecar with a four-byte stride keyed by
     * move number, and writes the matching move-effect sidecar beside it.
     */
    private fun moveStats(f: FileHandle, header: ByteArray, dir: Path, path: String, gen5: Boolean, out: String) {
        // A missing move archive writes nothing, not even an empty sidecar.
        val bytes = file(f, header, path) ?: return
        val narc = Narc(bytes)
        // Missing or short records stay zero.
        val stats = ByteArray(narc.size * 4)
        for (move in 1 until narc.size) {
            val rec = narc.member(move) ?: continue
            // Gen 5 records hold these bytes at 4, 5 and 6, and Gen 4 records at 5, 6 and 10,
            // which is why the minimum record length differs.
            if (rec.size < if (gen5) 7 else 11) continue
            stats[move * 4 + 0] = rec[if (gen5) 4 else 5]
            stats[move * 4 + 1] = rec[if (gen5) 5 else 6]
            stats[move * 4 + 2] = rec[if (gen5) 6 else 10]
        }
        write(dir, out, stats)
        // The effects file is written to the path DsMoveStats.effectsPath derives from out, so
        // each stats sidecar has a matching effects file.
        write(dir, DsMoveStats.effectsPath(out), moveEffects(narc, gen5))
    }

    /**
     * Copies the effect bytes of every move record into a buffer with a four-byte stride keyed
     * by move number: the two effect bytes, plus two more bytes for Gen5 records.
     */
    private fun moveEffects(narc: Narc, gen5: Boolean): ByteArray {
        // Indexed the same way as moveStats: move m at m * 4, with slot 0 left zero. A Gen 5
        // record needs 19 bytes because byte 18 is read; a Gen 4 record needs only its first two
        // bytes.
        val out = ByteArray(narc.size * 4)
        for (move in 1 until narc.size) {
            val rec = narc.member(move) ?: continue
            if (rec.size < if (gen5) 19 else 2) continue
            out[move * 4] = rec[if (gen5) 16 else 0]
            out[move * 4 + 1] = rec[if (gen5) 17 else 1]
            if (gen5) {
                out[move * 4 + 2] = rec[7]
                out[move * 4 + 3] = rec[18]
            }
        }
        return out
    }

    /**
     * Reads the move effect bytes straight off the ROM in the layout of [moveEffects], or null
     * when no supported hack is loaded or the move archive is missing. Blocking I/O.
     */
    fun readHackMoveEffects(rom: Path): ByteArray? {
        // The path is chosen from the hack objects' loaded data, not from this ROM's header. The
        // order of the checks prefers Renegade, then the HeartGold-based hacks, then the Gen 5
        // ones.
        FileSystem.SYSTEM.openReadOnly(rom).use { f ->
            val header = f.read(0L, 512)
            val (path, gen5) = when {
                RenegadePlatinum.data != null -> "/poketool/waza/pl_waza_tbl.narc" to false
                SacredGold.data != null || HeartfeltGold.data != null -> "/a/0/1/1" to false
                Black2Redux.data != null || BoundlessBlack2.data != null -> "/a/0/2/1" to true
                else -> return null
            }
            val bytes = file(f, header, path) ?: return null
            return moveEffects(Narc(bytes), gen5)
        }
    }

    /** Exports the box icons, item icons, PokéGear, bag pockets and Pokédex of Origin. */
    private fun extractOrigin(f: FileHandle, header: ByteArray, dir: Path): Boolean {
        // The icon archive is required: without it the function returns false and extractTo writes
        // no stamp. Everything after it is optional.
        val narc = Narc(file(f, header, "/data/pokeicon.narc") ?: return false)
        // Box icons: the palette index of each species is a byte table at a fixed ROM offset.
        val pals = palettes(narc.member(0))
        // The table holds one palette index per species id, 0 through 1440, and species n's icon
        // is member 7 + 2n. So species 1 is member 9, and the last species, 1440, is member 2887.
        val ids = f.read(1062908L, 1441)
        for (n in 1 until 1441) {
            val pal = pals.getOrNull(u8(ids, n)) ?: continue
            icon(narc.member(7 + 2 * n), pal)
                ?.let { write(dir, "nds/originhg/pokemon/$n.png", it.png()) }
        }
        // Member 2889 (7 + 2 * 1441) is the slot right after the last species. It is drawn with
        // the first palette and written as 2000.png, matching ORIGIN_EGG.
        pals.firstOrNull()?.let { icon(narc.member(2889), it) }
            ?.let { write(dir, "nds/originhg/pokemon/2000.png", it.png()) }
        // Items: frame and palette pairs, indexed by item number.
        file(f, header, "/a/0/1/8")?.let { Narc(it) }?.let { narc ->
            for (id in 1 until (narc.size - 2) / 2) {
                // Item id takes its image from member 2 * id + 2 and its palette from member 2 *
                // id + 3, so item 1 uses members 4 and 5. The loop bound keeps the palette member
                // inside the archive.
                palettes(narc.member(2 * id + 3)).firstOrNull()?.let { pk ->
                    icon(narc.member(2 * id + 2), pk, 32)
                        ?.let { write(dir, "nds/originhg/items/$id.png", it.png()) }
                }
            }
        }
        // PokéGear skins.
        file(f, header, "/a/1/4/4")?.let { pokegear(Narc(it), dir) }
        // Bag pockets.
        file(f, header, "/a/0/1/5")?.let { NdsArt.bagPockets(Narc(it), dir) }
        // Pokédex.
        dexOrigin(f, header, dir)
        return true
    }

    /** Exports the box icons, item icons, PokéGear, bag pockets and Pokédex of Heartfelt Gold. */
    private fun extractHeartfelt(f: FileHandle, header: ByteArray, dir: Path): Boolean {
        // Both the icon archive and the palette table in member 9 of /a/0/2/8 are required.
        // Without either, no icon can be coloured, so the function returns false.
        val narc = Narc(file(f, header, "/a/0/2/0") ?: return false)
        // Box icons: the palette index of each species is a byte table in member 9 of /a/0/2/8.
        val pals = palettes(narc.member(0))
        val ids = file(f, header, "/a/0/2/8")?.let { Narc(it).member(9) } ?: return false
        // The loop stops at species 1534 or at the table's last byte, whichever comes first, so a
        // short table exports fewer icons instead of failing.
        for (n in 1..minOf(1534, ids.size - 1)) {
            val pal = pals.getOrNull(u8(ids, n)) ?: continue
            icon(narc.member(n + 7), pal)
                ?.let { write(dir, "nds/heartfelt/pokemon/$n.png", it.png()) }
        }
        // Items: the table packs the frame member in the high half and the palette member in
        // the low half.
        file(f, header, "/a/0/1/8")?.let { Narc(it) }?.let { items ->
            for ((id, slots) in itemIconsHeartGold) {
                val pal = palettes(items.member(slots and 0xffff)).firstOrNull() ?: continue
                val image = icon(items.member(slots ushr 16), pal, 32) ?: continue
                write(dir, "nds/heartfelt/items/$id.png", image.png())
            }
        }
        // PokéGear skins.
        file(f, header, "/a/1/4/4")?.let { pokegear(Narc(it), dir) }
        // Bag pockets.
        file(f, header, "/a/0/1/5")?.let { bagPockets(Narc(it), dir) }
        // Pokédex.
        dexHeartfelt(f, header, dir)
        return true
    }

    /** The Heartfelt Gold Pokédex: Heart Gold's files, written to Heartfelt's paths, for its 1025 species. */
    private fun dexHeartfelt(f: FileHandle, header: ByteArray, dir: Path) = dex(f, header, dir,
        DexFiles("/a/0/2/7", 803, 816, 720, "/a/0/7/4", "/a/0/0/2", "/a/1/3/8",
            "/a/0/3/3", "/a/0/3/4", "/a/0/0/4", HEARTFELT_DEX, HEARTFELT_FRONT),
        (1..1025).map { HeartfeltGold.speciesOf(it) })

    /**
     * Writes a Gen 4 Pokédex from [files] as one tab-separated row per species, then the front
     * sprite of every species.
     */
    private fun dex(f: FileHandle, header: ByteArray, dir: Path, files: DexFiles, species: List<Int> = (1..493).toList()) {
        // Unsigned byte of the personal record, used for the numeric columns of each row.
        fun b(rec: ByteArray, off: Int): Int = u8(rec, off)

        /** Ability name for the u16 index at [off]; 0 means none. */
        fun ability(rec: ByteArray, abilities: List<String>, off: Int): String {
            // An id of 0, or one past the end of the list, gives an empty string. A missing
            // ability bank therefore leaves the ability columns empty instead of failing.
            val id = u16(rec, off)
            return if (id != 0) abilities.getOrElse(id) { "" } else ""
        }

        // The message archive, entries and names banks, personal archive, words table, learnsets
        // and evolutions are all required: a missing one returns before anything is written.
        // Abilities, weights and heights are optional and fall back to empty lists.
        val text = Narc(file(f, header, files.msg) ?: return)
        val entries = text.member(files.entries)?.let { Gen4Text.lines(it) } ?: return
        val names = text.member(files.names)?.let { Gen4Text.lines(it) } ?: return
        val abilities: List<String> = text.member(files.abilities)?.let { Gen4Text.lines(it) } ?: emptyList()
        // The weight and height banks are found relative to the names bank. For DEX_HEARTGOLD,
        // names is 816, so weights come from 812 and heights from 814.
        val weights: List<String> = text.member(files.names - 4)?.let { Gen4Text.lines(it) } ?: emptyList()
        val heights: List<String> = text.member(files.names - 2)?.let { Gen4Text.lines(it) } ?: emptyList()
        val personal = Narc(file(f, header, files.personal) ?: return)
        val wordTable = file(f, header, files.words)?.let { Narc(it).member(0) } ?: return
        val learnsets = file(f, header, files.learnsets)?.let { Narc(it).member(0) } ?: return
        val evolutions = Narc(file(f, header, files.evolutions) ?: return)

        val builder = StringBuilder()
        for (sp in species) {
            // Records shorter than 28 bytes are skipped, because the row reads up to byte 27: the
            // u16 ability at offset 26.
            val rec = personal.member(sp) ?: continue
            if (rec.size < 28) continue
            // Height in inches and weight in tenths of a pound, parsed from the dex text.
            val height = HEIGHT_TEXT.find(heights.getOrElse(sp) { "" })
                ?.let { it.groupValues[1].toInt() * 12 + it.groupValues[2].toInt() }
            val weight = WEIGHT_TEXT.find(weights.getOrElse(sp) { "" })
                ?.let { it.groupValues[1].toInt() * 10 + it.groupValues[2].toInt() }
            // Up to 41 (u16, u16) pairs per species, 164 bytes each, ended by 0xFFFF.
            val learned = (0 until HEARTFELT_LEARNSET).asSequence()
                .map { sp * 164 + it * 4 }
                .takeWhile { it + 4 <= learnsets.size }
                .map { u16(learnsets, it) to u16(learnsets, it + 2) }
                .takeWhile { it.first != 65535 }
                .toList()
            // Six-byte records of three u16 values; kept when the first is set and the third
            // fits in 11 bits.
            val evos = evolutions.member(sp)?.let { evo ->
                (0 until evo.size / 6).mapNotNull { k ->
                    val off = k * 6
                    // target ushr 11 == 0 keeps only targets below 2048. A target with any higher
                    // bit set drops the whole entry.
                    val method = u16(evo, off)
                    val target = u16(evo, off + 4)
                    if (method != 0 && target ushr 11 == 0) "$method,${u16(evo, off + 2)},$target" else null
                }.joinToString(";")
            } ?: ""
            // The words table has two bytes per species. A species past its end gets "0".
            val word = sp * 2
            // The row has 26 columns. Height and weight come first in metric: 67 inches gives 17
            // (67 * 0.254 = 17.02), and 132 tenths of a pound gives 60 (132 / 2.20462 = 59.9). The
            // empty 23rd and 24th columns line up with the hex and third-ability columns that
            // dexBlack and dexOrigin fill. The last two columns hold the raw inches and tenths of
            // a pound. Each learnset pair is written as its second u16, a colon, then its first.
            val row = listOf(
                sp.toString(),
                names.getOrElse(sp) { "" },
                entries.getOrElse(sp) { "" }.replace("\n", "\\n"),
                (height?.let { (it * 0.254).roundToInt() } ?: 0).toString(),
                (weight?.let { (it / 2.20462).roundToInt() } ?: 0).toString(),
                b(rec, 0).toString(),
                b(rec, 1).toString(),
                b(rec, 2).toString(),
                b(rec, 4).toString(),
                b(rec, 5).toString(),
                b(rec, 3).toString(),
                b(rec, 6).toString(),
                b(rec, 7).toString(),
                b(rec, 8).toString(),
                b(rec, 16).toString(),
                b(rec, 20).toString(),
                b(rec, 21).toString(),
                ability(rec, abilities, 22),
                ability(rec, abilities, 26),
                if (word + 2 <= wordTable.size) u16(wordTable, word).toString() else "0",
                evos,
                learned.joinToString(",") { "${it.second}:${it.first}" },
                "",
                "",
                height?.toString() ?: "",
                weight?.toString() ?: "",
            )
            // Tabs inside any cell become spaces, so text cannot add columns. Newlines in entries
            // were already escaped as \n above.
            builder.append(row.joinToString("\t") { it.replace("\t", " ") }).append('\n')
        }
        // The whole TSV is written after the loop, so anything that goes wrong in the sprite pass
        // below leaves it intact.
        write(dir, files.out, builder.toString().encodeToByteArray())

        // A missing sprite archive ends the function after the TSV has been written.
        val pics = Narc(file(f, header, files.pics) ?: return)
        for (sp in species) {
            // Six members per species: +4 holds the palette, and +3 and +2 are the two sprite
            // candidates.
            val base = sp * 6
            val pal = palettes(pics.member(base + 4)).firstOrNull() ?: continue
            // The sprite at slot +3, or the one at +2 when that is missing or too small.
            val sheet = ncgrData(pics.member(base + 3))?.takeIf { it.size >= 6400 }
                ?: ncgrData(pics.member(base + 2))?.takeIf { it.size >= 6400 }
                ?: continue
            // unscanPokepic works on a copy, so sheet itself stays masked.
            val pixels = unscanPokepic(sheet)
            // 4bpp pixels, 80 bytes per row; only the left 80x80 frame is drawn.
            val image = RomArt.Image(80, 80)
            // 6400 bytes covers 80 sheet rows of 80 bytes. row serves both as the byte offset of
            // the sheet row and as the pixel offset of the image row, because both are 80 wide. An
            // even x takes the low nibble, and colour index 0 stays transparent.
            for (y in 0 until 80) {
                for (x in 0 until 80) {
                    val row = y * 80
                    val v = u8(pixels, x / 2 + row)
                    val index = if ((x and 1) == 1) v shr 4 else v and 0xf
                    if (index != 0) image.argb[row + x] = pal[index]
                }
            }
            write(dir, "${files.front}/$sp.png", image.png())
        }
    }

    /**
     * The files and text banks of a retail Gen 4 Pokédex: the message archive [msg] with its
     * [entries], [names] and [abilities] banks (weights and heights sit 4 and 2 below [names]),
     * the dex data [zukan], [personal] records, the [words] table, [learnsets], [evolutions] and
     * the sprite archive [pics]; [out] and [front] are where the rows and sprites go.
     */
    private class DexFiles(
        val msg: String,
        val entries: Int,
        val names: Int,
        val abilities: Int,
        val zukan: String,
        val personal: String,
        val words: String,
        val learnsets: String,
        val evolutions: String,
        val pics: String,
        val out: String,
        val front: String,
    )

    /**
     * Undoes the masking of a Platinum/HeartGold Pokémon sprite sheet: the last 16-bit word is the
     * seed of a mask that runs backwards (m[i - 1] = m[i] * 0xEB65 + 0x61A1), and each word is
     * XORed with its mask. Returns a new array; [sheet] is left as it is.
     */
    private fun unscanPokepic(sheet: ByteArray): ByteArray {
        val out = sheet.copyOf()
        val words = out.size / 2
        if (words == 0) return out
        /**
         * The seed is read from the last word before any word is changed. The loop then walks
         * backward, decoding each word with the current mask and stepping the mask afterwards. An
         * odd trailing byte is left as it is, and a sheet under two bytes is returned unchanged.
         */
        var mask = u16(out, (words - 1) * 2)
        for (i in words - 1 downTo 0) {
            val v = u16(out, i * 2) xor mask
            out[i * 2] = v.toByte()
            out[i * 2 + 1] = (v ushr 8).toByte()
            // The product can pass the Int range, but wraparound keeps its low 16 bits correct,
            // and the and keeps only those.
            mask = (mask * 0xEB65 + 0x61A1) and 0xFFFF
        }
        return out
    }

    /**
     * The cell shown first by animation [anim] of the NANR [nanr]: the cell index of that
     * animation's first frame, or null when the file is short or the animation is absent.
     */
    internal fun firstCell(nanr: ByteArray, anim: Int): Int? {
        // Offsets in the animation bank are relative to its data, which starts 8 bytes past the
        // tag.
        val abnk = indexOf(nanr, "KNBA") ?: return null
        val data = abnk + 8
        // Guards the count and the offset fields read next, so a truncated file gives null instead
        // of an exception.
        if (data + 24 > nanr.size) return null
        val count = u16(nanr, data)
        if (anim !in 0 until count) return null
        // Each offset is relative to data, so anims, frames and cells become absolute positions in
        // nanr. For example, with data at 24 and a frame offset of 0x40, the frame list starts at
        // byte 88.
        val anims = data + u32(nanr, data + 4).toInt()
        val frames = data + u32(nanr, data + 8).toInt()
        val cells = data + u32(nanr, data + 12).toInt()
        // Each animation entry is 16 bytes; its frame list's offset sits at +12.
        val entry = anims + anim * 16
        if (entry + 16 > nanr.size) return null
        // The frame's first u32 is an offset into the cell area, and the u16 found there is the
        // cell index returned.
        val frame = frames + u32(nanr, entry + 12).toInt()
        if (frame + 4 > nanr.size) return null
        val cell = cells + u32(nanr, frame).toInt()
        return if (cell + 2 <= nanr.size) u16(nanr, cell) else null
    }

    /**
     * Collects the Heartfelt tables: species types, move info and power, a probability table read
     * from a fixed ROM offset, and per-map encounter triples. The ROM is opened here and again
     * inside readNames. Null comes back only when the personal or move archive is missing.
     */
    fun readHeartfelt(rom: Path): HeartfeltGold.Data? {
        FileSystem.SYSTEM.openReadOnly(rom).use { f ->
            val h = f.read(0, 0x200)
            val cfg = file(f, h, "/a/0/0/2") ?: return null
            // Types sit in bytes 6 and 7 of each personal record. Ids 1 through 1534 are tried
            // whatever the archive's size; a member that is absent or shorter than 8 bytes is
            // skipped.
            val spTypes = HashMap<Int, SpeciesTypes>().apply {
                val pk = Narc(cfg)
                for (s in 1 until 1535) pk.member(s)?.takeIf { it.size >= 8 }
                    ?.let { this[s] = SpeciesTypes(u8(it, 6), u8(it, 7)) }
            }
            val moves = readNames(rom)?.moves.orEmpty()
            val mv = file(f, h, "/a/0/1/1") ?: return null
            val moveInfo = HashMap<Int, MoveInfo>()
            val power = HashMap<Int, Int>()
            val mm = Narc(mv)
            for (m in 1 until mm.size) {
                val d = mm.member(m)?.takeIf { it.size >= 5 } ?: continue
                // A move needs a non-blank name that does not start with MOVE_. Moves with
                // placeholder names are dropped from both maps, power included.
                val n = moves.getOrNull(m)?.takeUnless { it.isBlank() || it.startsWith("MOVE_") } ?: continue
                // MoveInfo takes bytes 4 and 3 of the record, and power is taken from byte 2.
                // Records shorter than 5 bytes were skipped above.
                moveInfo[m] = MoveInfo(n, u8(d, 4), u8(d, 3))
                power[m] = u8(d, 2)
            }
            // 3-byte records (a, b, percent / 10), ended by 0xFF; keyed by a * 100 + b
            val prob = HashMap<Int, Int>()
            val pb = f.read(0x3C4680, 0x400)
            var o = 0
            while (o + 3 <= pb.size && u8(pb, o) != 0xFF) {
                val slot = u8(pb, o)
                val p = u8(pb, o + 2) * 10
                // Entries whose first byte is 0xFE, and entries worth exactly 100, are left out,
                // so a missing key means 100. For example, the bytes 3, 5, 20 store 200 under key
                // 305.
                if (slot != 0xFE && p != 100) prob[slot * 100 + u8(pb, o + 1)] = p
                o += 3
            }
            // 540 entries of 0x18 bytes (12 * 1080 = 540 * 24). The first byte of each names a
            // member of /a/0/3/7, and 0xFF means none. If the archive is missing, every entry is
            // skipped.
            val ent = f.read(0xFABE0, 12 * 1080)
            val archives = file(f, h, "/a/0/3/7")?.let { Narc(it) }
            val units = ArrayList<Int>()
            for (u in 0 until 12 * 45) {
                val idx = u8(ent, u * 0x18)
                val e = if (idx == 0xFF || archives == null) null else archives.member(idx)
                if (e == null || e.size < 2) continue
                // The result is a flat IntArray of triples: the entry index, then the first two
                // bytes of its archive member.
                units.add(u); units.add(u8(e, 0)); units.add(u8(e, 1))
            }
            return HeartfeltGold.Data(spTypes, moveInfo, power, prob, units.toIntArray())
        }
    }

    /**
     * Same species and move scan as readHeartfelt, but the species loop runs over the whole
     * personal archive. The encounter table is read from the decompressed ARM9 instead of a fixed
     * ROM offset, and no probability table is read.
     */
    fun readSacredGold(rom: Path): SacredGold.Data? {
        FileSystem.SYSTEM.openReadOnly(rom).use { f ->
            val h = f.read(0, 0x200)
            val cfg = file(f, h, "/a/0/0/2") ?: return null
            val spTypes = HashMap<Int, SpeciesTypes>().apply {
                val pk = Narc(cfg)
                for (s in 1 until pk.size) pk.member(s)?.takeIf { it.size >= 8 }
                    ?.let { this[s] = SpeciesTypes(u8(it, 6), u8(it, 7)) }
            }
            val moves = readNames(rom)?.moves.orEmpty()
            val mv = file(f, h, "/a/0/1/1") ?: return null
            val moveInfo = HashMap<Int, MoveInfo>()
            val power = HashMap<Int, Int>()
            val mm = Narc(mv)
            for (m in 1 until mm.size) {
                val d = mm.member(m)?.takeIf { it.size >= 5 } ?: continue
                val n = moves.getOrNull(m)?.takeUnless { it.isBlank() || it.startsWith("MOVE_") } ?: continue
                moveInfo[m] = MoveInfo(n, u8(d, 4), u8(d, 3))
                power[m] = u8(d, 2)
            }
            val model = ArrayList<Int>()
            val arm = Gen5Lz.arm9(f, h)
            // Code IPGE reads its encounter archive from /a/1/3/6; every other code reads
            // /a/0/3/7.
            val ipge = h.asciiString(12, 4) == "IPGE"
            val narc = file(f, h, if (ipge) "/a/1/3/6" else "/a/0/3/7")?.let { Narc(it) }
            val bytes = arm?.bytes
            // 0xF6BE0 to 0xF9E80 is 12960 bytes, the same 540 entries of 24 bytes as
            // readHeartfelt. A shorter ARM9, or no ARM9, leaves the model list empty instead of
            // returning null.
            val ent = if (bytes != null && bytes.size >= 0xF9E80)
                bytes.copyOfRange(0xF6BE0, 0xF9E80) else null
            if (ent != null && narc != null) for (i in 0 until 12 * 45) {
                val idx = u8(ent, i * 24)
                val e = if (idx != 255) narc.member(idx) else null
                if (e != null && e.size >= 2) { model.add(i); model.add(u8(e, 0)); model.add(u8(e, 1)) }
            }
            return SacredGold.Data(spTypes, moveInfo, power, model.toIntArray())
        }
    }

    /**
     * Writes Origin's dex as 24 tab-separated columns for species 1 to 1025, then their 80x80
     * front sprites. The text, stats, personal, learnset, evolution and tutor archives are
     * required; the abilities bank is optional.
     */
    private fun dexOrigin(f: FileHandle, h: ByteArray, dir: Path) {
        val msg = file(f, h, "/a/0/2/7") ?: return
        val m = Narc(msg)
        val desc = Gen4Text.lines(m.member(791) ?: return) ?: return
        val names = Gen4Text.lines(m.member(803) ?: return) ?: return
        val abil = m.member(711)?.let { Gen4Text.lines(it) } ?: emptyList()
        val pokestats = file(f, h, "/a/0/7/4") ?: return
        val ps = Narc(pokestats)
        // Members 0 and 1 of /a/0/7/4 are per-species u32 tables. They are read through w, so a
        // species past their end gets 0.
        val internal = ps.member(0) ?: return
        val external = ps.member(1) ?: return
        val cfg = file(f, h, "/a/0/0/2") ?: return
        val cfgM = Narc(cfg)
        val lev = file(f, h, "/a/0/3/3") ?: return
        val levM = Narc(lev)
        val evo = file(f, h, "/a/0/3/4") ?: return
        val evoM = Narc(evo)
        val tutor = file(f, h, "/data/tutor_moves.narc") ?: return
        val tutorM = Narc(tutor)
        // The 138 machine moves, reordered by OriginHeartGold.dexMachines. Bit i of a species'
        // compat field refers to entry i of that reordered list.
        val machines = readMachines(f)
        val dex = OriginHeartGold.dexMachines(machines)
        fun b(e: ByteArray, i: Int) = u8(e, i)
        // 32-bit entry of a per-species table, 0 past its end
        fun w(table: ByteArray, i: Int) = if (i * 4 + 4 <= table.size) u32(table, i * 4).toInt() else 0
        val sb = StringBuilder()
        for (sp in 1 until 1026) {
            val e = cfgM.member(sp)?.takeIf { it.size >= 28 } ?: continue
            // Level-up records are u16 pairs that end at a first value of 0xFFFF. The second value
            // is what goes into reach, and the pair is written first:second in the TSV.
            val learnset = levM.member(sp)?.let { d ->
                (0 until d.size / 4).map { u16(d, it * 4) to u16(d, it * 4 + 2) }.takeWhile { it.first != 0xFFFF }
            } ?: emptyList()
            val reach = HashSet<Int>()
            // In the tutor list, 0xFFFF entries are skipped rather than ending the list.
            tutorM.member(sp)?.let { d -> for (i in 0 until d.size / 2) u16(d, i * 2).takeIf { it != 0xFFFF }?.let(reach::add) }
            for ((_, m) in learnset) reach.add(m)
            // One bit per machine, starting from the low bit of each byte: machine 10 sets bit 2
            // of byte 1. The species MEW gets every non-zero machine, and MOVE_RETURN is set for
            // every species.
            val compat = ByteArray((dex.size + 7) / 8)
            for (i in dex.indices) {
                val mv = dex[i]; if (mv != 0 && (sp == MEW || mv == MOVE_RETURN || mv in reach)) compat[i / 8] = (compat[i / 8].toInt() or (1 shl (i % 8))).toByte()
            }
            // Unlike dex, the height and weight columns here are the raw u32 table values, the
            // 20th column repeats the species id, and evolution targets are written without
            // masking.
            val cols = arrayOf(
                sp.toString(), names.getOrElse(sp) { "" }, desc.getOrElse(sp) { "" }.replace("\n", "\\n"),
                w(internal, sp).toString(), w(external, sp).toString(), b(e, 0).toString(),
                b(e, 1).toString(), b(e, 2).toString(), b(e, 4).toString(), b(e, 5).toString(),
                b(e, 3).toString(), b(e, 6).toString(), b(e, 7).toString(), b(e, 8).toString(), b(e, 16).toString(),
                b(e, 20).toString(), b(e, 21).toString(),
                u16(e, 22).let { a -> abil.getOrElse(a) { "" }.takeIf { a != 0 }.orEmpty() },
                u16(e, 24).let { a -> abil.getOrElse(a) { "" }.takeIf { a != 0 }.orEmpty() },
                sp.toString(),
                evoM.member(sp)?.let { d ->
                    (0 until d.size / 6).mapNotNull { i ->
                        val method = u16(d, i * 6); if (method == 0) null else "${method},${u16(d, i * 6 + 2)},${u16(d, i * 6 + 4)}"
                    }.joinToString(";")
                }.orEmpty(),
                learnset.joinToString(",") { "${it.first}:${it.second}" },
                compat.hex(),
                u16(e, 26).let { a -> abil.getOrElse(a) { "" }.takeIf { a != 0 }.orEmpty() },
            )
            sb.appendLine(cols.joinToString("\t") { it.replace("\t", " ") })
        }
        write(dir, "nds/originhg/dex.tsv", sb.toString().encodeToByteArray())
        // Front sprites: eight members per species, with the sheet at sp * 8 and its palette at sp
        // * 8 + 1. Sheets under 6400 bytes (80 rows of 80 bytes) are skipped, and a missing
        // archive ends the function after the TSV.
        val pic = file(f, h, "/data/pokepic_m.narc") ?: return
        val front = Narc(pic)
        for (sp in 1 until 1026) {
            val pal = palettes(front.member(sp * 8 + 1)).firstOrNull() ?: continue
            val d = ncgrData(front.member(sp * 8))?.takeIf { it.size >= 6400 } ?: continue
            val img = RomArt.Image(80, 80)
            // 4bpp rows are 80 bytes wide; only the first 80 pixels of each row are drawn
            for (y in 0 until 80) for (x in 0 until 80) {
                val v = u8(d, y * 80 + (x shr 1))
                val id = if (x and 1 == 1) v ushr 4 else v and 0xF
                if (id != 0) img.argb[y * 80 + x] = pal[id]
            }
            write(dir, "nds/originhg/front/$sp.png", img.png())
        }
    }

    /** 138 machine move ids: the 100-entry table first, then the 38 entries of the second table. */
    private fun readMachines(f: FileHandle): IntArray {
        // The 38-entry table ends exactly where the 100-entry one starts (1064876 + 76 = 1064952),
        // but it is placed after it in the result.
        val rest = f.read(1064876L, 76)
        val first = f.read(1064952L, 200)
        return IntArray(138) { i -> if (i < 100) u16(first, i * 2) else u16(rest, (i - 100) * 2) }
    }

    /**
     * Builds OriginHeartGold.Data from archives and fixed ROM offsets: types for species ids 1 to
     * 1440, move info and categories from Origin's own move archive, a type chart, a lookup table,
     * the machine list and encounter triples. Null comes back only when the personal or move
     * archive is missing.
     */
    fun readOrigin(rom: Path): OriginHeartGold.Data? = FileSystem.SYSTEM.openReadOnly(rom).use { f ->
        val header = f.read(0L, 512)
        val personal = file(f, header, "/a/0/0/2") ?: return null
        val personalNarc = Narc(personal)
        val species = HashMap<Int, SpeciesTypes>()
        for (i in 1 until 1441) {
            val m = personalNarc.member(i)
            if (m != null && m.size >= 8) species[i] = SpeciesTypes(u8(m, 6), u8(m, 7))
        }
        val moveNames = readNames(rom)?.moves ?: emptyList()
        val moveData = file(f, header, "/extra/new_move_data.narc") ?: return null
        val moveNarc = Narc(moveData)
        val moves = HashMap<Int, MoveInfo>()
        val categories = HashMap<Int, Int>()
        for (i in 1 until moveNarc.size) {
            val m = moveNarc.member(i) ?: continue
            val name = moveNames.getOrNull(i)?.takeIf { it.isNotBlank() }
            // Moves with no name in the ROM are left out of both maps; readRenegade falls back to
            // a built-in table instead.
            if (name != null && m.size >= 4) {
                moves[i] = MoveInfo(name, u8(m, 0), u8(m, 3))
                // Raw 0 and any raw value above 2 both become 2.
                categories[i] = when (u8(m, 2)) {
                    1 -> 0
                    2 -> 1
                    else -> 2
                }
            }
        }
        // 18×18 effectiveness grid, stored in quarters; neutral entries are left out.
        val chart = HashMap<Int, Int>()
        val chartBytes = f.read(2263136L, 324)
        for (a in 0 until 18) {
            for (d in 0 until 18) {
                // Each byte counts quarters, so 8 stores 200 and 2 stores 50. The row index a goes
                // in the hundreds of the key, so row 3 against column 11 is key 311.
                val pct = u8(chartBytes, a * 18 + d) * 25
                if (pct != 100) chart[a * 100 + d] = pct
            }
        }
        // 6-byte records: key u16, value u16, sub-key u8; keyed as (key << 8) | sub-key.
        val lookup = HashMap<Long, Int>()
        val lookupBytes = f.read(1060288L, 2490)
        for (i in 0 until 415) {
            val o = i * 6
            val key = u16(lookupBytes, o)
            val value = u16(lookupBytes, o + 2)
            val sub = u8(lookupBytes, o + 4)
            // Records with a zero key or value are skipped. Key 0x0102 with sub-key 3 is stored
            // under 0x010203.
            if (key != 0 && value != 0) lookup[sub.toLong() or (key.toLong() shl 8)] = value
        }
        val machines = readMachines(f)
        val maps = f.read(1013700L, 12960)
        val encounters = file(f, header, "/a/0/3/7")?.let { Narc(it) }
        val encounterList = ArrayList<Int>()
        // 540 map entries of 24 bytes in the 12960-byte slice. The first byte of each names an
        // encounter member, and the output is flat triples of entry index, byte 0 and byte 1.
        for (i in 0 until 540) {
            val id = u8(maps, i * 24)
            val e = if (id == 255 || encounters == null) null else encounters.member(id)
            if (e != null && e.size >= 2) encounterList.addAll(listOf(i, u8(e, 0), u8(e, 1)))
        }
        OriginHeartGold.Data(species, moves, categories, chart, lookup, machines, encounterList.toIntArray())
    }

    /**
     * Renegade's counterpart of readOrigin. It reads 100 machine moves, a 540-byte aux slice and
     * encounters from 593 map headers of 24 bytes each, all at fixed ROM offsets.
     */
    fun readRenegade(rom: Path): RenegadePlatinum.Data? = FileSystem.SYSTEM.openReadOnly(rom).use { f ->
        val header = f.read(0L, 512)
        val personal = file(f, header, "/poketool/personal/pl_personal.narc") ?: return null
        val personalNarc = Narc(personal)
        val species = HashMap<Int, SpeciesTypes>()
        for (i in 1 until personalNarc.size) {
            val m = personalNarc.member(i)
            if (m != null && m.size >= 8) species[i] = SpeciesTypes(u8(m, 6), u8(m, 7))
        }
        val moveNames = readNames(rom)?.moves ?: emptyList()
        val waza = file(f, header, "/poketool/waza/pl_waza_tbl.narc") ?: return null
        val wazaNarc = Narc(waza)
        val moves = HashMap<Int, MoveInfo>()
        val categories = HashMap<Int, Int>()
        for (i in 1 until wazaNarc.size) {
            val m = wazaNarc.member(i)
            if (m == null || m.size < 5) continue
            // Fall back to the built-in Platinum table when the ROM has no usable name.
            val name = moveNames.getOrNull(i)?.takeIf { it.isNotBlank() }
                ?: moveDataPlatinum[i]?.name
                ?: continue
            moves[i] = MoveInfo(name, u8(m, 4), u8(m, 3))
            categories[i] = u8(m, 2)
        }
        // Triples of (attacker, defender, tenths), ended by 0xFF; 0xFE rows are skipped.
        val chart = HashMap<Int, Int>()
        // typeChartOffset may find the chart; when it returns null, the fixed offset 2817024 is
        // read instead. For example, the bytes 10, 11, 5 store 50 under key 1011.
        val offset = RenegadePlatinum.typeChartOffset { off, len -> f.read(off, len) }
        val chartBytes = f.read(offset ?: 2817024L, 1024)
        var i = 0
        while (i + 3 <= chartBytes.size) {
            if (u8(chartBytes, i) == 255) break
            val atk = u8(chartBytes, i)
            val def = u8(chartBytes, i + 1)
            val pct = u8(chartBytes, i + 2) * 10
            if (atk != 254 && pct != 100) chart[atk * 100 + def] = pct
            i += 3
        }
        val machineBytes = f.read(1002492L, 200)
        val machines = IntArray(100) { u16(machineBytes, it * 2) }
        val aux = f.read(1001344L, 540)
        val maps = f.read(958492L, 14232)
        val encounters = file(f, header, "/fielddata/encountdata/pl_enc_data.narc")?.let { Narc(it) }
        val encounterList = ArrayList<Int>()
        for (m in 0 until 593) {
            // Each 24-byte map header holds its encounter member as a u16 at +14, and 65535 means
            // none. A member of at least 208 bytes contributes its u32 values at offsets 0 and
            // 204.
            val id = u16(maps, m * 24 + 14)
            val e = if (id == 65535 || encounters == null) null else encounters.member(id)
            if (e != null && e.size >= 208) {
                encounterList.addAll(listOf(m, u32(e, 0).toInt(), u32(e, 204).toInt()))
            }
        }
        RenegadePlatinum.Data(species, moves, categories, chart, machines, aux, encounterList.toIntArray())
    }

    /**
     * Black2Redux.which confirms the ROM and tells whether it is the IRDO variant, which changes
     * the TM and table offsets. The chart comes from overlay 167 and must hold at least an 18x18
     * byte grid. The remaining tables are shared with Boundless through hackTables.
     */
    fun readRedux(rom: Path): Black2Redux.Data? = FileSystem.SYSTEM.openReadOnly(rom).use { f ->
        val header = f.read(0L, 512)
        val code = Black2Redux.which { off, len -> f.read(off, len) } ?: return null
        val white2 = code == "IRDO"
        val chart = overlay(f, header, 167) ?: return null
        if (chart.size < 324) return null
        // 202 bytes hold 101 u16 machine moves.
        val tmBytes = f.read(Black2Redux.tmMovesOffset(white2), 202)
        val machines = IntArray(101) { u16(tmBytes, it * 2) }
        hackTables(
            rom, f, header, chart.copyOf(324), 649, machines,
            readReduxIconPalettes(f, white2),
            readReduxItemIcons(f, white2),
        )
    }

    /**
     * Shared by Redux and Boundless: personal types, moves, the type chart and four encounter
     * variants, with every type mapped through Black2Redux.type. Null comes back when the personal
     * or move archive is missing.
     */
    private fun hackTables(
        rom: Path,
        f: FileHandle,
        header: ByteArray,
        chartBytes: ByteArray,
        lastSpecies: Int,
        machines: IntArray,
        iconPalettes: ByteArray,
        itemIcons: Map<Int, Int>,
    ): Black2Redux.Data? {
        val personal = file(f, header, "/a/0/1/6") ?: return null
        val personalNarc = Narc(personal)
        val species = HashMap<Int, SpeciesTypes>()
        for (i in 1..lastSpecies) {
            val m = personalNarc.member(i)
            if (m != null && m.size >= 8) {
                // Type bytes are mapped through Black2Redux.type before being stored, and the
                // chart keys below use the same mapping, so lookups by species type match the
                // chart.
                species[i] = SpeciesTypes(Black2Redux.type(u8(m, 6)), Black2Redux.type(u8(m, 7)))
            }
        }
        val moveNames = readNames(rom)?.moves ?: emptyList()
        val waza = file(f, header, "/a/0/2/1") ?: return null
        val wazaNarc = Narc(waza)
        val moves = HashMap<Int, MoveInfo>()
        val categories = HashMap<Int, Int>()
        for (i in 1 until wazaNarc.size) {
            val m = wazaNarc.member(i)
            if (m == null || m.size < 4) continue
            // Fall back to the built-in Black table when the ROM has no usable name.
            val name = moveNames.getOrNull(i)?.takeIf { it.isNotBlank() }
                ?: moveDataBlack[i]?.name
                ?: continue
            // Unlike the Gen 4 readers, the move's type is byte 0 of the record, and it is mapped
            // like the species types.
            moves[i] = MoveInfo(name, Black2Redux.type(u8(m, 0)), u8(m, 3))
            categories[i] = when (u8(m, 2)) {
                1 -> 0
                2 -> 1
                else -> 2
            }
        }
        val chart = HashMap<Int, Int>()
        for (a in 0 until 18) {
            for (d in 0 until 18) {
                // Chart bytes count quarters, as in readOrigin, and only pairs other than 100 are
                // stored.
                val pct = u8(chartBytes, a * 18 + d) * 25
                if (pct != 100) chart[Black2Redux.type(a) * 100 + Black2Redux.type(d)] = pct
            }
        }
        val zones = file(f, header, "/a/0/1/2")?.let { Narc(it).member(0) } ?: ByteArray(0)
        val encounters = file(f, header, "/a/1/2/7")?.let { Narc(it) }
        val variants = List(4) { ArrayList<Int>() }
        for (z in 0 until zones.size / 48) {
            // Zone headers are 48 bytes, and the encounter member is the low 13 bits of the u16 at
            // +20. 8191, all 13 bits set, means none.
            val id = u16(zones, z * 48 + 20) and 0x1fff
            // For 8191, e is null and the size check below skips the zone. When the archive is
            // missing or lacks the member, continue skips the zone as well.
            val e = if (id == 8191) null else encounters?.member(id) ?: continue
            if (e != null && e.size >= 232) {
                for (v in 0 until 4) {
                    // Files with four 232-byte records give one per variant; shorter ones reuse the first.
                    val base = if (e.size >= 928) v * 232 else 0
                    fun r(k: Int) = u8(e, base + k)
                    // Each variant list gets a triple: the zone index, the first four bytes as a
                    // little-endian u32, and the next three bytes as a 24-bit value.
                    variants[v].addAll(
                        listOf(
                            z,
                            r(0) or (r(1) shl 8) or (r(2) shl 16) or (r(3) shl 24),
                            r(4) or (r(5) shl 8) or (r(6) shl 16),
                        )
                    )
                }
            }
        }
        return Black2Redux.Data(
            species, moves, categories, chart, machines, iconPalettes, itemIcons,
            variants.map { it.toIntArray() },
        )
    }

    /** One OAM entry of an NCER cell. */
    private class Oam(
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int,
        val tile: Int,
        val pal: Int,
        val hf: Boolean,
        val vf: Boolean,
    )

    /** Reads overlay [id] through the ROM's overlay table and FAT, undoing BLZ compression when flagged. */
    private fun overlay(f: FileHandle, header: ByteArray, id: Int): ByteArray? {
        /**
         * Overlay table entries are 32 bytes, and the table size at header 0x54 bounds the id.
         * Overlay 167 is read from 167 * 32 = 5344 bytes into the table.
         */
        val ovtAddr = u32(header, 0x50)
        if (id * 32 + 32 > u32(header, 0x54)) return null
        val ov = f.read(ovtAddr + id * 32L, 32)
        /**
         * Byte 24 of the entry is the file id, and bit 0 of byte 31 marks compression. The file id
         * then indexes the 8-byte FAT entry that holds the start and end offsets.
         */
        val fileId = u32(ov, 24)
        val compressed = (u8(ov, 31) and 1) != 0
        val fat = f.read(u32(header, 0x48) + fileId * 8, 8)
        val start = u32(fat, 0)
        val end = u32(fat, 4)
        /**
         * An empty range, or one larger than 4 MiB, gives null before any read.
         */
        if (end <= start || end - start > 4_194_304) return null
        val data = f.read(start, (end - start).toInt())
        return if (compressed) Gen5Lz.blz(data) else data
    }

    /** Platinum's region map, its block icons and the two player markers, written under regionmap/. */
    private fun townMap(narc: Narc, dir: Path) {
        // All palettes of member 0 are flattened into one array, so drawScreen finds palette p at
        // colours p * 16 onward.
        val pal = palettes(narc.member(0)).flatMap { it.toList() }.toIntArray()
        val oPal = palettes(narc.member(2))
        val charData = ncgrData(narc.member(19)) ?: return
        // Both screens are drawn onto one full-size canvas, then cropped to the map area.
        val canvas = RomArt.Image(256, 192); canvas.argb.fill(if (pal.isNotEmpty()) pal[0] else 0xFF000000.toInt())
        // Screens 22 and 24 are drawn in that order, so 24 paints over 22 wherever its pixels are
        // non-zero. A missing screen ends the function before the map is written.
        for (id in intArrayOf(22, 24)) {
            val nscr = narc.member(id) ?: return
            drawScreen(canvas, nscr, charData, pal)
        }
        val mapImg = RomArt.Image(PLATINUM_MAP_CROP[2] - PLATINUM_MAP_CROP[0], PLATINUM_MAP_CROP[3] - PLATINUM_MAP_CROP[1])
        // Copies 216 pixels from each of 168 canvas rows, starting at column 20.
        for (y in 0 until mapImg.height) canvas.argb.copyInto(mapImg.argb, y * mapImg.width, (PLATINUM_MAP_CROP[1] + y) * 256 + PLATINUM_MAP_CROP[0], (PLATINUM_MAP_CROP[1] + y) * 256 + PLATINUM_MAP_CROP[0] + mapImg.width)
        write(dir, "regionmap/platinum_sinnoh.png", mapImg.png())
        // Block icons: every cell is drawn once with each of the palettes 5, 6 and 7, centred on 8,8.
        val charObj = ncgrData(narc.member(16)) ?: return
        val cells = narc.member(17) ?: return
        for ((block, cell) in ncerCells(cells).withIndex())
            // The variant number in the file name is the position in the palette list, so palette
            // 7 is variant 2. A missing palette skips only that variant.
            for ((variant, palIndex) in intArrayOf(5, 6, 7).withIndex()) {
                val icon = RomArt.Image(16, 16)
                drawCell(icon, 8, 8, cell, charObj, oPal.getOrNull(palIndex) ?: continue)
                write(dir, "regionmap/${platinumBlock(block, variant)}.png", icon.png())
            }
        // Player markers, one cell each, coloured by the palette of the cell's first OAM.
        val charPl = ncgrData(narc.member(10)) ?: return
        val playerCells = narc.member(11) ?: return
        val pcells = ncerCells(playerCells)
        // Cell 0 is written as player_lucas and cell 1 as player_dawn, the stems PLATINUM_HEAD_M
        // and PLATINUM_HEAD_F name.
        for ((idx, name) in listOf("player_lucas", "player_dawn").withIndex())
            pcells.getOrNull(idx)?.let { cell ->
                val icon = RomArt.Image(16, 16)
                drawCell(icon, 8, 8, cell, charPl, oPal.getOrNull(cell.firstOrNull()?.pal ?: 0) ?: return@let)
                write(dir, "regionmap/$name.png", icon.png())
            }
    }

    /** Black 2 files with Redux's asset folders, icon palettes and item icons. */
    private fun reduxFiles(f: FileHandle, white2: Boolean): Gen5Files {
        val iconPalettes = readReduxIconPalettes(f, white2)
        // Positional arguments replace only the first six fields, so the description, category,
        // abilities and regional banks stay Black 2's.
        return GEN5_BLACK2_FILES.copy(
            "nds/redux/pokemon", "nds/redux/items", "nds/redux/dex.tsv", "nds/redux/front",
            iconPalettes, readReduxItemIcons(f, white2),
        )
    }

    /** Redux's icon palette indices; only the low nibble of each byte is the palette. */
    private fun readReduxIconPalettes(f: FileHandle, white2: Boolean): ByteArray {
        val raw = f.read(Black2Redux.iconPalettesOffset(white2), 756)
        // Only the low nibble is kept, so a raw byte 0x23 gives palette 3.
        return raw.map { (it.toInt() and 0xf).toByte() }.toByteArray()
    }

    /** Redux's item icon entries for every Black 2 item, each two u16 halves joined into one value. */
    private fun readReduxItemIcons(f: FileHandle, white2: Boolean): Map<Int, Int> {
        // The table is read up to the highest built-in Black 2 item id, four bytes per item, and
        // only ids in that built-in table are returned.
        val lastItem = itemIconsBlack2.keys.max()
        val table = f.read(Black2Redux.itemIconsOffset(white2), (lastItem + 1) * 4)
        return itemIconsBlack2.keys.associateWith { item ->
            val offset = item * 4
            val high = u16(table, offset) shl 16
            // The first u16 becomes the high half (the image member) and the second the low half
            // (the palette member), the same packing extractGen5 unpacks.
            u16(table, offset + 2) or high
        }
    }

    /** Black 2 files extended with Boundless's new species and item icons read from its ARM9. */
    private fun boundlessFiles(arm9: ByteArray, build: BoundlessBlack2.Build): Gen5Files? {
        val black = BoundlessBlack2
        // Both ARM9 tables must fit: 752 bytes covers the 376 two-byte new-species entries read
        // below.
        if (arm9.size < max(build.newSpecies + 752, build.itemIconGaps + build.itemIconGapCount * 2)) return null
        // 1086 slots cover ids 0 to 1085. Up to the first 710 come from Black 2's table, and ids
        // 710 to 1085 come from the ARM9.
        val iconPalettes = ByteArray(1086)
        iconPalettesBlack2.copyInto(iconPalettes, 0, 0, min(iconPalettesBlack2.size, 710))
        // New species keep their icon palette in the top two bits of their table entry.
        for (i in 0 until 376) iconPalettes[i + 710] = (u16(arm9, build.newSpecies + i * 2) ushr 14).toByte()
        val gaps = IntArray(build.itemIconGapCount) { u16(arm9, build.itemIconGaps + it * 2) }
        val baseIcons = itemIconsBlack2
        // New item icons come from newItemIcon for ids 1 to 1178. Where an id is already in the
        // base map, the new icon replaces it, because map plus keeps the right-hand value.
        val itemIcons = baseIcons + (1..1178).mapNotNull { item -> black.newItemIcon(item, gaps)?.let { item to it } }
        // Icons cover ids 1 to 650 and 710 to 1085, and the dex covers 1 to 649 and 710 to 1085,
        // so ids in the gap are never exported. frontMember, categoryLine and descriptionLine let
        // Boundless place its species on its own sprite members and text lines.
        return GEN5_BLACK2_FILES.copy(
            "nds/boundless/pokemon", "nds/boundless/items", "nds/boundless/dex.tsv", "nds/boundless/front",
            iconPalettes, itemIcons,
            map = "boundless_map",
            iconIds = listOf(1..650, 710..1085),
            iconNumber = black::iconNumber,
            dexSpecies = listOf(1..649, 710..1085),
            frontMember = black::frontMember,
            categoryLine = black::categoryLine,
            descriptionLine = black::descriptionLine,
        )
    }

    /** Reads every Boundless table from the ROM, or null when it isn't a recognised Boundless build. */
    fun readBoundless(rom: Path): BoundlessBlack2.Data? {
        // Each failure along the way returns null: an unknown build, no ARM9, tables past its end,
        // no TM table found, or no hack tables.
        FileSystem.SYSTEM.openReadOnly(rom).use { handle ->
            val header = handle.read(0L, 512)
            val build = BoundlessBlack2.buildOf { off, len -> handle.read(off, len) } ?: return null
            val arm = Gen5Lz.arm9(handle, header) ?: return null
            val bytes = arm.bytes ?: return null
            // The chart needs 324 bytes (18 x 18), and the new-machine table needs 150 bytes (25
            // records of 6 bytes).
            if (bytes.size < max(build.chart + 324, build.newMachines + 150)) return null
            val files = boundlessFiles(bytes, build) ?: return null
            // Boundless requires the ARM9 TM table; there is no fallback to the built-in one here.
            val machines = gen5TmMoves(handle, header) ?: return null
            val tables = hackTables(
                rom, handle, header, bytes.copyOfRange(build.chart, build.chart + 324), 1085, machines,
                files.iconPalettes, files.itemIcons,
            ) ?: return null
            val newSpecies = (0 until 376).associate { i ->
                (i + 710) to (u16(bytes, build.newSpecies + i * 2) and 0x3fff)
            }
            val newMachines = (0 until 25).associate { i ->
                val offset = i * 6
                // Only the first two u16 of each six-byte record are used, as key and value. When
                // a key repeats, the later record wins.
                u16(bytes, build.newMachines + offset) to u16(bytes, build.newMachines + offset + 2)
            }
            val zones = file(handle, header, "/a/0/1/2")?.let { Narc(it).member(0) } ?: ByteArray(0)
            // Zone headers are 48 bytes; the low nine bits at +26 are the zone's place name.
            val zonePlaces = (0 until zones.size / 48).associateWith { zone -> u16(zones, zone * 48 + 26) and 0x1ff }
            val names = readNames(rom)
            val places = names?.places ?: emptyList()
            // When a place has no name, its number as text is used, so such zones still group
            // together by number.
            val (townPlaces, townIds) = boundlessTownMap(handle, header, zones, zonePlaces) { place ->
                places.getOrNull(place) ?: place.toString()
            }
            // Only markers with a non-negative flag and a zone inside the header table become fly
            // spots. Their two coordinates are the u32 values at +36 and +44 of that zone's
            // header.
            val flySpots = townPlaces
                .filter { it.flag >= 0 && it.zone < zones.size / 48 }
                .map { place ->
                    FlySpot(
                        place.zone,
                        u32(zones, place.zone * 48 + 36).toInt(),
                        u32(zones, place.zone * 48 + 44).toInt(),
                        place.flag,
                    )
                }
            val itcm = build.itcmInArm9
            val itcmEnd = itcm + 24576
            // Takes the 8 KiB that starts 16 KiB into the 24 KiB region at itcmInArm9. An ARM9
            // that is too short gives an empty array.
            val itcmBytes = if (bytes.size >= itcmEnd) bytes.copyOfRange(itcm + 16384, itcmEnd) else ByteArray(0)
            return BoundlessBlack2.Data(
                build, tables, newSpecies, newMachines, zonePlaces, townPlaces, townIds, flySpots, itcmBytes,
            )
        }
    }

    /** NARC whose member 1 holds the 54-byte town map marker records. */
    private const val TOWN_MAP_PATH = "/a/0/8/5"
    /** Width of the wide town map, in 8-px tiles. */
    private const val WIDE_TILES_X = 64

    /**
     * Reads the town map markers and maps every zone to the index of its marker,
     * or -1 when it has none.
     */
    private fun boundlessTownMap(f: FileHandle, header: ByteArray,
                                 zones: ByteArray, zonePlaces: Map<Int, Int>,
                                 placeName: (Int) -> String): Pair<List<Gen5TownMapPlace>, IntArray> {
        // A missing archive or member gives empty markers and an empty zone map instead of
        // failing.
        val none = emptyList<Gen5TownMapPlace>() to IntArray(0)
        val narc = file(f, header, TOWN_MAP_PATH)?.let { Narc(it) } ?: return none
        val bytes = narc.member(1) ?: return none
        // Records are 54 bytes. Records for BLACK2_OTHER_ZONE are dropped before indices are
        // assigned, so marker indices count only the records kept.
        val places = (0 until bytes.size / 54).map { it * 54 }.filter { u16(bytes, it) != BLACK2_OTHER_ZONE }.map { at ->
            // 65535 marks a missing alternative icon.
            val zone = u16(bytes, at)
            val alt = u16(bytes, at + 30)
            val alt2 = u16(bytes, at + 32)
            // The place comes from zonePlaces and is 0 for a zone with no header. The two
            // alternate icons become -1 when they are 65535.
            Gen5TownMapPlace(zone, zonePlaces[zone] ?: 0, u16(bytes, at + 4),
                                   u16(bytes, at + 6), u16(bytes, at + 22),
                                   if (alt == 65535) -1 else alt, if (alt2 == 65535) -1 else alt2)
        }
        // A zone takes the first marker of its own zone, failing that the one of the zone
        // named at +24 in its record, failing that the first marker with the same place name.
        val byZone = HashMap<Int, Int>()
        val byPlace = HashMap<String, Int>()
        for ((i, p) in places.withIndex()) {
            // putIfAbsent keeps the earliest marker for each zone and for each place name.
            byZone.putIfAbsent(p.zone, i)
            byPlace.putIfAbsent(placeName(p.place), i)
        }
        val prop = zones.size / 48
        // For example, if zone 40 has no marker and +24 of its header names zone 12, which has
        // marker 3, then entry 40 is 3.
        val zoneToPlace = IntArray(prop) { zone ->
            byZone[zone] ?: byZone[u16(zones, zone * 48 + 24)]
                ?: zonePlaces[zone]?.let { byPlace[placeName(it)] } ?: -1
        }
        return places to zoneToPlace
    }

    private fun extractGen5(f: FileHandle, header: ByteArray, dir: Path, files: Gen5Files): Boolean {
        // The icon archive is required: without it false is returned and extractTo writes no
        // stamp.
        val narc = file(f, header, "/a/0/0/7")?.let { Narc(it) } ?: return false
        val pals = palettes(narc.member(0))

        // Party/box icons, each drawn with its entry from the icon palette table.
        for (id in files.iconIds.flatten()) {
            // Each id uses member iconBase + 2 * iconNumber(id), so with base 7 id 25 uses member
            // 57. Ids past the palette table use palette 0.
            val pal = pals.getOrNull(files.iconPalettes.getOrNull(id)?.toInt() ?: 0) ?: continue
            val img = icon(narc.member(files.iconBase + files.iconNumber(id) * 2), pal) ?: continue
            write(dir, "${files.icons}/$id.png", img.png())
        }

        // Item icons: the low 16 bits pick the palette member, the high 16 bits the graphic.
        file(f, header, "/a/0/2/5")?.let { item ->
            val nitem = Narc(item)
            // A missing item archive skips this block without failing the export.
            for ((id, ib) in files.itemIcons) {
                val col = ib and 0xFFFF
                val pal = palettes(nitem.member(col)).firstOrNull() ?: continue
                val img = icon(nitem.member(ib ushr 16), pal, 32) ?: continue
                write(dir, "${files.items}/$id.png", img.png())
            }
        }

        // The flag defaults to true. The town map is optional, but the dex is always attempted
        // while the flag is on.
        if (files.mapAndDex) {
            file(f, header, files.townMap)?.let { townMapBlack(Narc(it), dir, files) }

            dexBlack(f, header, dir, files)
        }
        return true
    }

    /** Draws the town map and its town, player and cursor sprites. */
    private fun townMapBlack(n: Narc, dir: Path, f: Gen5Files) {
        // townMapWide returns null when a member is missing or short, and the return then also
        // skips the sprites below.
        if (f.wideMap) {
            townMapWide(n, dir, f) ?: return
        } else {
            // The narrow map is 32 by 21 tiles (256 by 168 pixels). Screen 16 is drawn with tiles
            // 7 first, then screen 17 with tiles 5 on top.
            val pal = buildList { palettes(n.member(0)).forEach { addAll(it.toList()) } }.toIntArray()
            val img = RomArt.Image(32 * 8, 21 * 8)
            img.argb.fill(pal.getOrElse(0) { 0xFF000000.toInt() })
            for ((nscrI, tilesI) in listOf(16 to 7, 17 to 5)) {
                val scr = n.member(nscrI) ?: return
                val tiles = ncgrData(n.member(tilesI)) ?: return
                drawScreen8(img, scr, tiles, pal)
            }
            write(dir, "regionmap/${f.map}.png", img.png())
        }

        val tiles = ncgrData(n.member(8)) ?: return
        // Cells are read with the bank's mapping mode, so stored tile numbers are shifted as
        // ncerCells describes.
        val cells = n.member(12)?.let { ncerCells(it, true) } ?: return
        val pals = palettes(n.member(2))
        // Draws the given cells in order, centred in one square image, each with the palette named
        // by its own first OAM. Any missing or empty cell cancels the whole sprite.
        fun sprite(size: Int, vararg ids: Int): RomArt.Image? {
            val img = RomArt.Image(size, size)
            for (id in ids) {
                val cell = cells.getOrNull(id) ?: return null
                if (cell.isEmpty()) return null
                val pal = pals.getOrNull((cell.first().pal)) ?: return null
                drawCell(img, size / 2, size / 2, cell, tiles, pal)
            }
            return img
        }
        for ((i, cellIds) in f.townCells) {
            sprite(16, *cellIds)?.let { write(dir, "regionmap/${f.town(i)}.png", it.png()) }
        }
        // Player marker, 48 px.
        sprite(48, 8, 7)?.let { write(dir, "regionmap/${f.player}.png", it.png()) }

        // Cursor sprites, 32 px.
        for ((i, cell) in listOf(0 to 11, 1 to 12))
            sprite(32, cell)?.let { write(dir, "regionmap/${f.cursor(i)}.png", it.png()) }
    }

    /**
     * 512-px wide town map: member 23 is an 8-bit bitmap led by its own 256-colour palette,
     * member 24 a tilemap drawn over it with tiles from member 22 and palettes from member 21.
     */
    private fun townMapWide(n: Narc, dir: Path, f: Gen5Files): Unit? {
        // 86528 bytes is the 512-byte palette plus 512 x 168 one-byte pixels (86016 bytes). 2688
        // bytes is 64 x 21 two-byte tilemap entries.
        val nscr = n.member(23)?.takeIf { it.size >= 86528 } ?: return null
        val tiles = n.member(24)?.takeIf { it.size >= 2688 } ?: return null
        val charData = ncgrData(n.member(22)) ?: return null
        val pal = buildList { palettes(n.member(21)).forEach { addAll(it.toList()) } }.toIntArray()
        val img = RomArt.Image(WIDE_TILES_X * 8, 21 * 8)
        for (y in 0 until 21 * 8) for (x in 0 until WIDE_TILES_X * 8) {
            // Each bitmap byte indexes the leading 256-word BGR555 palette, so a byte value of 5
            // reads the colour at bytes 10 and 11.
            img.argb[y * img.width + x] = rgb555(u16(nscr, u8(nscr, 512 + y * WIDE_TILES_X * 8 + x) * 2))
        }
        for (ty in 0 until 21) for (tx in 0 until WIDE_TILES_X) {
            val e = u16(tiles, 2 * (ty * WIDE_TILES_X + tx))
            val tile = e and 0x3FF
            // The tile is the low 10 bits, the flips are bits 10 and 11, and the palette is the
            // top four bits. Tiles are 8-bit, 64 bytes each, and palette p starts at colour p *
            // 256.
            val hf = e and 0x0400 != 0; val vf = e and 0x0800 != 0; val p = e shr 12
            for (py in 0 until 8) for (px in 0 until 8) {
                val sx = if (hf) 7 - px else px
                val sy = if (vf) 7 - py else py
                val at = tile * 64 + sy * 8 + sx
                val v = if (at in charData.indices) u8(charData, at) else 0
                if (v != 0) {
                    pal.getOrNull(p * 256 + v)?.let { img.argb[(ty * 8 + py) * img.width + tx * 8 + px] = it }
                }
            }
        }
        write(dir, "regionmap/${f.map}.png", img.png())
        // Returning Unit rather than null lets townMapBlack tell success from missing data.
        return Unit
    }

    /** Draws an NSCR screen of 8-bit tiles onto [img], skipping colour 0. */
    private fun drawScreen8(img: RomArt.Image, nscr: ByteArray, tiles: ByteArray, pal: IntArray) {
        val at = indexOf(nscr, "NRCS") ?: return
        // The screen size is stored in pixels at +8 and +10 of the NRCS block, and the entries
        // start at +20. Rows and columns are clipped to the image.
        val cols = u16(nscr, at + 8) / 8
        val rows = minOf(u16(nscr, at + 10) / 8, (img.height + 7) / 8)
        for (ty in 0 until rows) {
            for (tx in 0 until minOf(cols, img.width / 8)) {
                val e = u16(nscr, at + 20 + (ty * cols + tx) * 2)
                val tile = e and 0x3FF
                val hf = e and 0x0400 != 0; val vf = e and 0x0800 != 0; val p = e shr 12
                for (py in 0 until 8) for (px in 0 until 8) {
                    val y = ty * 8 + py
                    if (y < img.height) {
                        val i = tile * 64 + (if (vf) 7 - py else py) * 8 + (if (hf) 7 - px else px)
                        val v = if (i in tiles.indices) u8(tiles, i) else 0
                        if (v != 0) {
                            pal.getOrNull(p * 256 + v)?.let { img.argb[y * img.width + tx * 8 + px] = it }
                        }
                    }
                }
            }
        }
    }

    // ─── Black / White ──────────────────────────────────────────────────────────

    private fun dexBlack(f: FileHandle, header: ByteArray, dir: Path, files: Gen5Files) {
        // Writes the Gen 5 dex TSV and 96x96 front sprites. The message archive, the description
        // and category banks, the personal archive with its regional member, and the learnset and
        // evolution archives are required; a missing one returns before anything is written.
        val msg = Narc(file(f, header, "/a/0/0/2") ?: return)
        // The Russian flag is passed to every Gen5Text.lines call here, so all three banks decode
        // the same way.
        val russian = russianBlack(header, msg)
        val description = Gen5Text.lines(msg.member(files.description) ?: return, russian) ?: return
        val category = Gen5Text.lines(msg.member(files.category) ?: return, russian) ?: return
        val abilities = msg.member(files.abilities)?.let { Gen5Text.lines(it, russian) } ?: emptyList()
        val reg = Narc(file(f, header, "/a/0/1/6") ?: return)
        // The regional member must hold at least 650 u16 entries, which is 1300 bytes.
        val reverse = reg.member(files.regional)?.takeIf { it.size >= 1300 } ?: return
        val ptGen5 = Narc(file(f, header, "/a/0/1/8") ?: return)
        val evos = Narc(file(f, header, "/a/0/1/9") ?: return)

        val species = files.dexSpecies.flatten()
        // Up to 7 evolution entries of 6 bytes each: method, parameter, target species.
        val evolutions = (0..species.max()).map { n ->
            val evo = evos.member(n)
            if (evo == null) {
                emptyList()
            } else {
                (0 until 7).mapNotNull { k ->
                    val off = k * 6
                    if (off + 6 > evo.size) {
                        null
                    } else {
                        val method = u16(evo, off)
                        if (method == 0) null else intArrayOf(method, u16(evo, off + 2), u16(evo, off + 4))
                    }
                }
            }
        }
        // Evolution method 7 links exactly two species; its parameter is written as the partner's index.
        val tradePair = evolutions.indices.filter { i -> evolutions[i].any { it[0] == 7 } }.takeIf { it.size == 2 }

        val sb = StringBuilder()
        for (n in species) {
            val mon = reg.member(n) ?: continue
            // 0x38 bytes are needed for the hex column, which covers bytes 0x28 through 0x37.
            if (mon.size < 0x38) continue
            // 999 means no regional number. A stored value r is written as r + 1, so regional 0
            // becomes 1 and unlisted species get 0.
            val regional = if (n * 2 + 2 <= reverse.size) u16(reverse, n * 2) else 999
            val ndex = if (regional == 999) 0 else regional + 1
            // 24 columns, in the same order dex uses for its first 22. The learnset column writes
            // each pair as second:first, and the hex column holds the 16 bytes from 0x28 to 0x37
            // in lowercase.
            sb.append(listOf(
                "$n",
                category.getOrElse(files.categoryLine(n)) { "" },
                description.getOrElse(files.descriptionLine(n)) { "" }.replace("\n", "\\n"),
                "${u16(mon, 0x24)}",
                "${u16(mon, 0x26)}",
                "${blackByte(mon, 0)}",
                "${blackByte(mon, 1)}",
                "${blackByte(mon, 2)}",
                "${blackByte(mon, 4)}",
                "${blackByte(mon, 5)}",
                "${blackByte(mon, 3)}",
                "${blackByte(mon, 6)}",
                "${blackByte(mon, 7)}",
                "${blackByte(mon, 8)}",
                "${blackByte(mon, 18)}",
                "${blackByte(mon, 22)}",
                "${blackByte(mon, 23)}",
                blackAbility(abilities, mon, 24),
                blackAbility(abilities, mon, 25),
                "${ndex}",
                evolutions[n].joinToString(";") { (method, param, target) ->
                    val p = if (method == 7 && tradePair != null) tradePair.first { it != n } else param
                    "$method,$p,$target"
                },
                ptGen5.member(n)?.let { bs ->
                    (0 until bs.size / 4).asSequence()
                        .map { k -> u16(bs, k * 4) to u16(bs, k * 4 + 2) }
                        .takeWhile { it.first != 0xFFFF }
                        .joinToString(",") { (first, second) -> "$second:$first" }
                } ?: "",
                (0x28 until 0x38).joinToString("") { hex(blackByte(mon, it), 2, uppercase = false) },
                blackAbility(abilities, mon, 26),
            ).joinToString("\t") { it.replace("\t", " ") })
            sb.append('\n')
        }
        write(dir, files.dex, sb.toString().encodeToByteArray())

        // Front sprites: LZ77-packed NCGR at member n or n + 1, NCLR at +18.
        val mons = Narc(file(f, header, "/a/0/0/4") ?: return)
        for (n in species) {
            // With the default frontMember, species 25 reads its sheet from member 500 or 501 and
            // its palette from member 518.
            val baseFile = files.frontMember(n)
            val pal = palettes(mons.member(baseFile + 18)).firstOrNull() ?: continue
            // The first candidate that decompresses to at least 0x1200 bytes is used; that is the
            // 144 tiles of 32 bytes the four blocks need.
            val ncgr = (0..1).firstNotNullOfOrNull { o ->
                mons.member(baseFile + o)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { Gen5Lz.decompress(it) }
                    ?.let { ncgrData(it) }
                    ?.takeIf { it.size >= 0x1200 }
            } ?: continue
            val img = RomArt.Image(96, 96)
            var tileIndex = 0
            // Tiles are taken block by block in BLACK_FRONT_BLOCKS order, row by row within each
            // block, and tileIndex carries the running total from one block to the next.
            for ((ox, oy, width, height) in BLACK_FRONT_BLOCKS) {
                val tilesPerRow = width / 8
                val blockTiles = width * height / 64
                for (tile in 0 until blockTiles) {
                    val tx = ox + (tile % tilesPerRow) * 8
                    val ty = oy + (tile / tilesPerRow) * 8
                    for (y in 0 until 8) {
                        for (x in 0 until 8) {
                            val v = tilePixel(ncgr, tileIndex + tile, x, y)
                            if (v != 0) img.argb[(ty + y) * 96 + tx + x] = pal[v]
                        }
                    }
                }
                tileIndex += blockTiles
            }
            write(dir, "${files.front}/$n.png", img.png())
        }
    }

    private fun blackByte(mon: ByteArray, i: Int) = u8(mon, i)

    /**
     * Abilities are single bytes here, unlike the u16 ids in the Gen 4 dex.
     */
    private fun blackAbility(list: List<String>, mon: ByteArray, i: Int): String {
        if (blackByte(mon, i) == 0) return ""  // 0 means no ability
        return list.getOrElse(blackByte(mon, i)) { "" }
    }

    /** Where the four-letter section [tag] ("RAHC", "TTLP", ...) first stands in [b]; null when absent. */
    internal fun indexOf(b: ByteArray, tag: String): Int? {
        val t = tag.encodeToByteArray()
        // A buffer shorter than the tag gives an empty range and returns null.
        outer@ for (i in 0..b.size - t.size) {
            for (k in t.indices) if (b[i + k] != t[k]) continue@outer
            return i
        }
        return null
    }

    /** A BGR555 colour as opaque ARGB. */
    private fun rgb555(c: Int): Int {
        // Widens 5 bits to 8 by repeating the top bits: 31 becomes 255 and 16 becomes 132.
        fun ch(v: Int) = (v and 0x1F).let { (it shl 3) or (it ushr 2) }
        // Red comes from the low five bits and blue from the high ones; they are placed into ARGB
        // with full alpha.
        return (0xFF shl 24) or (ch(c) shl 16) or (ch(c shr 5) shl 8) or ch(c shr 10)
    }

    /** The 16-colour palettes of an NCLR file (its colours start 24 bytes into TTLP); empty when absent. */
    private fun palettes(nclr: ByteArray?): List<IntArray> {
        if (nclr == null) return emptyList()
        val at = indexOf(nclr, "TTLP") ?: return emptyList()
        // TTLP+16 holds the size of the colour data, and end is clamped to the file. Only whole
        // 32-byte palettes are produced, so 40 bytes of data give one palette.
        val end = minOf(nclr.size, at + 24 + u32(nclr, at + 16).toInt())
        return (at + 24 until end - 31 step 32).map { p -> IntArray(16) { rgb555(u16(nclr, p + it * 2)) } }
    }

    /**
     * A 32-pixel-wide icon sheet [height] pixels tall (two 32x32 frames stacked by default) from
     * an NCGR's 4bpp tiles in order, coloured by [pal]; colour 0 is transparent.
     */
    private fun icon(ncgr: ByteArray?, pal: IntArray, height: Int = 64): RomArt.Image? {
        val tiles = ncgrData(ncgr) ?: return null
        val img = RomArt.Image(32, height)
        for (y in 0 until height) for (x in 0 until 32) {
            // Tiles run row by row, four per 32-pixel row, so pixel (x, y) lies in tile (y / 8) *
            // 4 + x / 8. A 32x64 sheet uses 32 tiles.
            val v = tilePixel(tiles, (y / 8) * 4 + x / 8, x and 7, y and 7)
            // An index past the palette draws as 0, which is a fully transparent pixel.
            if (v != 0) img.argb[y * 32 + x] = pal.getOrElse(v) { 0 }
        }
        return img
    }

    private fun ncgrData(ncgr: ByteArray?): ByteArray? {
        if (ncgr == null) return null
        val char = indexOf(ncgr, "RAHC") ?: return null
        // RAHC+24 is the size of the tile data, and RAHC+28 its offset counted from RAHC+8. The
        // copy is clamped to the end of the file.
        val dataSize = u32(ncgr, char + 24).toInt()
        val dataStart = char + 8 + u32(ncgr, char + 28).toInt()
        return ncgr.copyOfRange(dataStart, minOf(ncgr.size, dataStart + dataSize))
    }

    private fun tilePixel(tiles: ByteArray, tile: Int, x: Int, y: Int): Int {
        // 4bpp tiles are 32 bytes with 4 bytes per row, and an even x takes the low nibble. An
        // offset outside the data reads as 0, so a short sheet draws as transparent.
        val off = tile * 32 + y * 4 + (x shr 1)
        if (off !in tiles.indices) return 0
        val b = u8(tiles, off)
        return if ((x and 1) == 1) b shr 4 else b and 0xF
    }

    private fun drawScreen(img: RomArt.Image, nscr: ByteArray, tiles: ByteArray, pal: IntArray) {
        val screen = indexOf(nscr, "NRCS") ?: return
        val widthTiles = u16(nscr, screen + 8) / 8
        val heightTiles = u16(nscr, screen + 10) / 8
        for (ty in 0 until minOf(heightTiles, img.height / 8)) {
            for (tx in 0 until minOf(widthTiles, img.width / 8)) {
                // Same entry layout as drawScreen8, but with 4bpp tiles and 16-colour palettes, so
                // palette p starts at colour p * 16.
                val cell = u16(nscr, screen + 20 + (ty * widthTiles + tx) * 2)
                val tile = cell and 0x3FF
                val vflip = cell and 0x800 != 0
                val hflip = cell and 0x400 != 0
                val palette = cell ushr 12
                for (y in 0 until 8) {
                    for (x in 0 until 8) {
                        val sx = if (hflip) 7 - x else x
                        val sy = if (vflip) 7 - y else y
                        val v = tilePixel(tiles, tile, sx, sy)
                        if (v != 0) pal.getOrNull(palette * 16 + v)?.let { img.argb[(ty * 8 + y) * img.width + tx * 8 + x] = it }
                    }
                }
            }
        }
    }

    // ─── shared ─────────────────────────────────────────────────────────────────

    private fun ncerCells(ncer: ByteArray, useMapping: Boolean = false): List<List<Oam>> {
        // When useMapping is set, each tile number is shifted left by the low two bits of KBEC+16,
        // so mapping 2 turns tile 5 into 20. Otherwise the stored number is used as it is.
        val bank = indexOf(ncer, "KBEC") ?: return emptyList()
        val mapping = if (useMapping) (u32(ncer, bank + 16).toInt() and 3) else 0
        val cellCount = u16(ncer, bank + 8)
        // Cell entries are 16 bytes when +10 holds 1 and 8 bytes otherwise. The OAM area starts
        // right after the last cell entry.
        val mapped = u16(ncer, bank + 10) == 1
        val oamRel = u32(ncer, bank + 12).toInt()
        val cellBase = bank + 8 + oamRel
        val cellSize = if (mapped) 16 else 8
        val oamBase = cellCount * cellSize + cellBase
        // Width and height pairs for each OAM shape (square, wide, tall) and size; for example,
        // shape 1 size 2 is 32x16.
        val sizes = arrayOf(
            intArrayOf(8, 8, 16, 16, 32, 32, 64, 64),
            intArrayOf(16, 8, 32, 8, 32, 16, 64, 32),
            intArrayOf(8, 16, 8, 32, 16, 32, 32, 64),
        )
        return (0 until cellCount).map { i ->
            val entry = i * cellSize + cellBase
            val count = u16(ncer, entry)
            val oamOff = u32(ncer, entry + 4).toInt()
            (0 until count).mapNotNull { j ->
                val at = oamBase + oamOff + j * 6
                if (at + 6 > ncer.size) return@mapNotNull null
                val a0 = u16(ncer, at)
                val a1 = u16(ncer, at + 2); val a2 = u16(ncer, at + 4)
                val shape = (a0 shr 14) and 3
                if (shape == 3) return@mapNotNull null // prohibited OAM shape
                val size = (a1 shr 14) and 3
                val wh = sizes[shape][size * 2]
                val ht = sizes[shape][size * 2 + 1]
                Oam(
                    x = (if (a1 and 0x1FF >= 256) (a1 and 0x1FF) - 512 else a1 and 0x1FF),
                    y = (if (a0 and 0xFF >= 128) (a0 and 0xFF) - 256 else a0 and 0xFF),
                    w = wh, h = ht,
                    tile = (a2 and 0x3FF) shl mapping, pal = a2 shr 12,
                    hf = a1 and 0x1000 != 0, vf = a1 and 0x2000 != 0,
                )
            }
        }
    }

    private fun drawCell(img: RomArt.Image, cx: Int, cy: Int, cell: List<Oam>, tiles: ByteArray, pal: IntArray) {
        for (s in cell.asReversed()) { // reverse: lowest OAM index draws on top
            val tilesW = s.w / 8
            for (y in 0 until s.h) {
                for (x in 0 until s.w) {
                    val rx = if (s.hf) s.w - 1 - x else x
                    val ry = if (s.vf) s.h - 1 - y else y
                    // Flips mirror the whole OAM, not each tile. The OAM's tiles are laid out row
                    // by row, w / 8 tiles per row.
                    val v = tilePixel(tiles, s.tile + (ry / 8) * tilesW + rx / 8, rx % 8, ry % 8)
                    if (v == 0) continue
                    val px = cx + s.x + x
                    val py = cy + s.y + y
                    // Pixels outside the image are dropped, so a cell larger than the canvas is
                    // clipped.
                    if (px in 0 until img.width && py in 0 until img.height) {
                        img.argb[py * img.width + px] = pal[v]
                    }
                }
            }
        }
    }

    private fun write(dir: Path, path: String, bytes: ByteArray) {
        dir.resolve(path).writeAtomically(bytes)
    }

    private fun FileHandle.read(off: Long, len: Int) = readFully(off, len)

    /**
     * The cart file at [path] ("/a/0/1/6", "/data/pokeicon.narc"), found through the file name
     * table (header 0x40) and read through the file allocation table (header 0x48); null when the
     * path names no file.
     */
    private fun file(f: FileHandle, header: ByteArray, path: String): ByteArray? {
        // The whole file name table is read on every call. Directory entries are 8 bytes: +0 is
        // the offset of the directory's name list and +4 the id of its first file.
        val fnt = f.read(u32(header, 0x40), u32(header, 0x44).toInt())
        val parts = path.trim('/').split('/')
        var dir = 0
        var id = -1
        for ((i, part) in parts.withIndex()) {
            var e = u32(fnt, dir * 8).toInt()
            var fid = u16(fnt, dir * 8 + 4)
            var found = false
            while (e < fnt.size) {
                val len = u8(fnt, e)
                if (len == 0) break
                // The low seven bits of len are the name length, and bit 7 marks a subdirectory
                // whose u16 id follows the name, of which the low 12 bits are kept. Files are
                // numbered in order, so fid counts up past every file name skipped.
                val name = fnt.decodeToString(e + 1, e + 1 + (len and 0x7f))
                e += 1 + (len and 0x7f)
                if (len and 0x80 == 0) {
                    // A name matches as a file only for the last path part, and as a directory
                    // only before it; an entry of the wrong kind keeps the scan going.
                    if (name == part && i == parts.lastIndex) { id = fid; found = true; break }
                    fid++
                } else {
                    val sub = u16(fnt, e) and 0xfff
                    e += 2
                    if (name == part && i < parts.lastIndex) { dir = sub; found = true; break }
                }
            }
            if (!found) return null
        }
        if (id < 0) return null
        // FAT entries are 8 bytes, a start and an end offset, and the file is the bytes between
        // them.
        val entry = f.read(u32(header, 0x48) + id * 8L, 8)
        val start = u32(entry, 0)
        return f.read(start, (u32(entry, 4) - start).toInt())
    }

    /** [v] in hexadecimal, at least [digits] digits. */
    private fun hex(v: Int, digits: Int, uppercase: Boolean = true): String =
        v.toString(16).padStart(digits, '0').let { if (uppercase) it.uppercase() else it }

    private fun u8(b: ByteArray, o: Int): Int = b[o].toInt() and 0xff

    /**
     * Little-endian: the byte at o is the low half.
     */
    private fun u16(b: ByteArray, o: Int): Int = (u8(b, o + 1) shl 8) or u8(b, o)

    /**
     * Returned as a Long, so values with the top bit set stay positive.
     */
    private fun u32(b: ByteArray, o: Int): Long = (u16(b, o + 2).toLong() shl 16) or u16(b, o).toLong()

    /**
     * Writes the PokéGear map as raw sidecars: member 10's tile data, member 11's map entries from
     * 20 bytes into NRCS, and up to six palettes from members 20 to 25 with their 24-byte TTLP
     * header cut off. It then draws two cursor cells and two player cells as 16x16 images.
     */
    private fun pokegear(narc: Narc, dir: Path): Unit {
        val ncgr = NdsArt.ncgrData(narc.member(10)) ?: return
        val nscr = narc.member(11) ?: return
        val nrcsPos = NdsArt.indexOf(nscr, "NRCS") ?: return
        write(dir, "nds/heartgold/pgmap_tiles.bin", ncgr); write(dir, "nds/heartgold/pgmap_map.bin", nscr.copyOfRange(nrcsPos + 20, nscr.size))
        for (i in 0..5) {
            val nclr = narc.member(20+i) ?: continue
            // continue skips a palette file with no TTLP block; the other palettes are still
            // written.
            write(dir, PokegearMap.palette(i), nclr.copyOfRange((NdsArt.indexOf(nclr, "TTLP") ?: continue) + 24, nclr.size)) }
        val cell = ncgrData(narc.member(1)) ?: return
        val ncer = narc.member(2) ?: return; val cells = ncerCells(ncer)
        val pals = palettes(narc.member(0))
        cells.getOrNull(0)?.let { oam ->
            val m = RomArt.Image(16,16); drawCell(m,8,8,oam,cell,pals.getOrNull(oam.firstOrNull()?.pal ?: 0) ?: return@let)
            write(dir, "regionmap/${PokegearMap.cursor(0)}.png", m.png()) }
        cells.getOrNull(1)?.let { oam ->
            val m = RomArt.Image(16,16); drawCell(m,8,8,oam,cell,pals.getOrNull(oam.firstOrNull()?.pal ?: 0) ?: return@let)
            write(dir, "regionmap/${PokegearMap.cursor(1)}.png", m.png()) }
        // Cells 2 and 3 are the two player markers. Each is drawn with the palette named by its
        // first OAM, or palette 0 for an empty cell.
        for ((index, name) in listOf(2 to "player_ethan", 3 to "player_lyra")) {
            val oam = cells.getOrNull(index) ?: continue
            val m = RomArt.Image(16,16); drawCell(m,8,8,oam,cell,pals.getOrNull(oam.firstOrNull()?.pal ?: 0) ?: continue)
            write(dir, "regionmap/$name.png", m.png())
        }
    }

    /**
     * Draws each of the eight pockets twice in a 64x64 image: open with palette pocket, closed
     * with palette pocket + 8. All sixteen frames are then cropped to one shared box so they line
     * up.
     */
    private fun bagPockets(narc: Narc, dir: Path): Unit {
        val tiles = ncgrData(narc.member(51)) ?: return
        val ncer = narc.member(49) ?: return
        val cells = ncerCells(ncer)
        val mapping = narc.member(50) ?: return
        val pals = palettes(narc.member(48))
        // Sixteen palettes are needed because the closed frames use indices 8 to 15.
        if (pals.size < 16) return
        val frames = (0 until 8).flatMap { pocket ->
            val cellIndex = NdsArt.firstCell(mapping, pocket) ?: return
            val cell = cells.getOrNull(cellIndex) ?: return
            listOf(true,false).map { open ->
                val m = RomArt.Image(64,64)
                drawCell(m,32,32,cell,tiles,pals[if(open)pocket else pocket+8])
                Triple(pocket, open, m)
            }
        }
        // The bounds start inverted, left and top at 64 and right and bottom at 0, so the first
        // opaque pixel sets them. If no pixel is opaque, the check below returns.
        var left=64
        var top=64; var right=0; var bottom=0
        for ((_, _, b) in frames) {
            for (y in 0 until 64) for (x in 0 until 64) {
                if (b.argb[y*64+x] == 0) continue
                left=minOf(left,x); top=minOf(top,y); right=maxOf(right,x+1); bottom=maxOf(bottom,y+1)
            }
        }
        if (right<=left || bottom<=top) return
        // Crop every frame to the union of all opaque pixels.
        for ((pocket,open,m) in frames) {
            val out=RomArt.Image(right-left,bottom-top)
            // For example, opaque pixels spanning x 10 to 53 and y 4 to 59 give every frame a
            // 44x56 image.
            for (y in 0 until out.height) m.argb.copyInto(out.argb,y*out.width,(top+y)*64+left,(top+y)*64+right)
            write(dir, heartGoldPocket(pocket,open) + ".png", out.png())
        }
    }

    private fun russianBlack(header: ByteArray, msg: Narc): Boolean {
        val code = header.asciiString(12, 4)
        if (!Gen5Text.russianBlackCode(code)) return false
        // The species bank, decoded without the Russian flag, is what Gen5Text uses to decide.
        return Gen5Text.isRussianBlack(code, msg.member(NAMES_BLACK.species)?.let { Gen5Text.lines(it) } ?: emptyList())
    }

    /**
     * Identifies the game from the header, as extractTo does, and reads the name banks from its
     * message archive. Gen 5 ROMs, Boundless builds included, decode with Gen5Text; Gen 4 ROMs,
     * Origin included, decode with Gen4Text. An unknown game or a missing archive gives null.
     */
    fun readNames(rom: Path): Names? = FileSystem.SYSTEM.openReadOnly(rom).use { handle ->
        val header = handle.read(0L, 512)
        val code = header.asciiString(12, 4)
        val rev = header[30].toInt() and 0xff
        val black2 = (code == "IREO" || code == "IRDO") && rev == 0 ||
            portIs(code, rev, GameKind.BLACK2, GameKind.WHITE2) ||
            code == "IMWE" && BoundlessBlack2.matches { off, len -> handle.read(off, len) }
        if (code in setOf("IRBO", "IRAO", "IRBF", "IRAF") && rev == 0 ||
            portIs(code, rev, GameKind.BLACK, GameKind.WHITE) || black2) {
            // The Black 2 banks also serve White 2 and Boundless. Japanese Black and White use
            // their own move bank.
            val banks = if (black2) NAMES_BLACK2 else if (code[3] == 'J') NAMES_BLACK_JA else NAMES_BLACK
            val narc = Narc(file(handle, header, banks.msg) ?: return@use null)
            // Black 2 ROMs are never treated as Russian.
            val russian = !black2 && russianBlack(header, narc)
            fun lines(bank: Int): List<String> = narc.member(bank)?.let { Gen5Text.lines(it, russian) } ?: emptyList()
            val types = lines(banks.types)
            val items = lines(banks.items)
            val moves = lines(banks.moves)
            val species = lines(banks.species)
            val places = lines(banks.places)
            // For example, a second type name of " Kampf" trims and upper-cases to KAMPF, which
            // gives 'D'.
            val typeLetter = FIGHTING[types.getOrNull(1)?.trim()?.uppercase()] ?: 'E'
            // Description banks are kept only when they match the names line for line, so a wrong
            // bank gives no descriptions instead of shifted ones.
            val itemText = lines(banks.itemText).takeIf { it.size == items.size } ?: emptyList()
            val moveText = lines(banks.moveText).takeIf { it.size == moves.size } ?: emptyList()
            val abilities = lines(banks.abilities)
            Names(species, moves, items, places, typeLetter, true, black2, itemText, moveText, russian, abilities)
        } else {
            val banks = when {
                // Origin is recognised only under code IPKJ, and it is checked before the retail
                // families.
                code == "IPKJ" && OriginHeartGold.matches { off, len -> handle.read(off, len) } -> NAMES_ORIGIN
                isPlatinum(code, rev) -> NAMES_PLATINUM
                isDiamondPearl(code) -> NAMES_DIAMOND
                isHgss(code, rev) -> when (code[3]) {
                    'J' -> NAMES_HEARTGOLD_JA
                    'K' -> NAMES_HEARTGOLD_KO
                    else -> NAMES_HEARTGOLD
                }
                else -> return@use null
            }
            val narc = Narc(file(handle, header, banks.msg) ?: return@use null)
            fun lines(bank: Int): List<String> = narc.member(bank)?.let { Gen4Text.lines(it) } ?: emptyList()
            val types = lines(banks.types)
            val items = lines(banks.items)
            val moves = lines(banks.moves)
            val species = lines(banks.species)
            val places = lines(banks.places)
            val typeLetter = FIGHTING[types.getOrNull(1)?.trim()?.uppercase()] ?: 'E'
            val itemText = lines(banks.itemText).takeIf { it.size == items.size } ?: emptyList()
            val moveText = lines(banks.moveText).takeIf { it.size == moves.size } ?: emptyList()
            val abilities = lines(banks.abilities)
            Names(species, moves, items, places, typeLetter, itemTexts = itemText, moveTexts = moveText, abilities = abilities)
        }
    }

    // Non-retail tables are only returned while the save editor hacks are enabled.
    fun readGen5SaveTables(rom: Path): Gen5GameData? {
        val data = readGen5SaveTablesOf(rom) ?: return null
        return if (data.family == "retail" || SaveEditorHacks.enabled) data else null
    }

    private fun readGen5SaveTablesOf(rom: Path): Gen5GameData? {
        val n = readNames(rom) ?: return null
        if (!n.gen5) return null
        return FileSystem.SYSTEM.openReadOnly(rom).use { f ->
            val header = f.read(0L, 512)
            val gameCode = asciiString(header, 12, 4)

            // Member 374 on Black 2 and 182 on Black are the same ability banks that NAMES_BLACK2
            // and NAMES_BLACK name.
            val localLines = Narc(file(f, header, "/a/0/0/2") ?: return@use null).member(if (n.bw2) 374 else 182)?.let { Gen5Text.lines(it, n.russian) }
                ?: emptyList()
            val teraNarc = Narc(file(f, header, "/a/0/1/6") ?: return@use null)
            val layout = if (n.bw2) Gen5Layout.B2W2 else Gen5Layout.BW
            val evoNarc = file(f, header, "/a/0/1/8")?.let { Narc(it) }
            val formePoolNarc = file(f, header, "/a/0/1/9")?.let { Narc(it) }
            val umbraNarc = file(f, header, "/a/0/2/1")?.let { Narc(it) }
            val formeSdNarc = file(f, header, "/a/0/2/4")?.let { Narc(it) }

            // Entries are u16 pairs read until a first value of 0xFFFF, and each pair is stored
            // swapped.
            val evolutions = List(650) { p ->
                val bytes = evoNarc?.member(p) ?: return@List emptyList()
                (0 until bytes.size / 4).map { u16(bytes, it * 4) to u16(bytes, it * 4 + 2) }
                    .takeWhile { it.first != 0xFFFF }
                    .map { (type, value) -> value to type }
            }
            // Triples with a zero first value are dropped and do not end the list.
            val formeData = List(650) { p ->
                val bytes = formePoolNarc?.member(p) ?: return@List emptyList()
                (0 until bytes.size / 6).map { Triple(u16(bytes, it * 6), u16(bytes, it * 6 + 2), u16(bytes, it * 6 + 4)) }
                    .filter { it.first != 0 }
            }
            // Byte 5 of each record of /a/0/2/1, or 0 when the record is absent or too short.
            val formeSdExcept = IntArray(umbraNarc?.size ?: 0) { i ->
                umbraNarc?.member(i)?.takeIf { it.size > 5 }?.let { it[5].toInt() and 0xFF } ?: 0
            }
            val formeLocDat = IntArray(formeSdNarc?.size ?: 0) { i ->
                if (i == 0) -1
                else formeSdNarc?.member(i)?.takeIf { it.size >= 10 }?.let { (u16(it, 8) shr 7) and 0xF } ?: -1
            }
            // 999 entries become -1. A short or missing member gives an empty array.
            val regionalDex = teraNarc.member(layout.regionalMember)
                ?.takeIf { it.size >= 1300 }
                ?.let { bytes -> IntArray(650) { val v = u16(bytes, it * 2); if (v == 999) -1 else v } }
                ?: IntArray(0)
            val formCount = List(650) { teraNarc.member(it) }

            // Same language mapping as readSaveTablesOf uses for Gen 4.
            val export = when (gameCode[3]) {
                'F' -> 3 // French
                'I' -> 4 // Italian
                'S' -> 7 // Spanish
                'K' -> 8 // Korean
                'J' -> 1 // Japanese
                'D' -> 5 // German
                else -> 2 // English
            }
            // Falls back to the built-in table when no TM table is found in the ARM9.
            val tm = gen5TmMoves(f, header) ?: tmMovesBlack
            // Redux is the only family named here; every other ROM is labelled retail.
            val family = if (Black2Redux.matches(f.cartReader())) "redux" else "retail"
            Gen5GameData(n.species, n.moves, n.items, localLines, formCount, export, layout, evolutions, formeData, formeSdExcept, formeLocDat, regionalDex, tm, family)
        }
    }

    /** Finds the 101-entry TM/HM move table in the ARM9: the first offset whose
     *  first 18 entries equal [tmMovesBlack] and whose entries all lie in 1..1023.
     *  Entries 92..94 are taken from 98..100 and 95..100 from 92..97.
     *  Returns null when no such table is found. */
    private fun gen5TmMoves(f: FileHandle, header: ByteArray): IntArray? {
        val arm9 = Gen5Lz.arm9(f, header)?.bytes ?: return null
        // Every even offset is tried, up to the last one with room for a 202-byte table.
        for (at in 0..arm9.size - 202 step 2) {
            // The first 18 entries anchor the search against the built-in Black table. A ROM whose
            // first 18 machines differ gives null, and each caller then applies its own fallback.
            if ((0 until 18).any { u16(arm9, at + it * 2) != tmMovesBlack[it] }) continue
            val raw = IntArray(101) { u16(arm9, it * 2 + at) }
            if (raw.any { it !in 1..1023 }) continue
            return IntArray(101) { i -> if (i < 92) raw[i] else if (i < 95) raw[i + 6] else raw[i - 3] }
        }
        return null
    }

    fun readSaveTables(rom: Path): Gen4GameData? {
        // Non-retail families are hidden unless SaveEditorHacks is enabled, matching
        // readGen5SaveTables.
        val data = readSaveTablesOf(rom)
        return if (data == null || data.family != "retail" && !SaveEditorHacks.enabled) null else data
    }

    /** Offset of the game code in an NDS ROM header. */
    private const val HDR_GAME_CODE = 0x0C
    /** Offset of the game revision byte in an NDS ROM header. */
    private const val HDR_REVISION = 0x1E

    // -- Save-file tables (Gen-4) -------------------------------------------------------------

    /**
     * Build the Gen-4 save tables from [rom], or null when its names can't be read, the game
     * isn't a supported HG/SS, D/P or Platinum ROM, or a required archive is missing.
     * HeartfeltGold and OriginHeartGold ROMs are routed to their own table readers.
     */
    private fun readSaveTablesOf(rom: Path): Gen4GameData? {
        val names = readNames(rom) ?: return null
        return FileSystem.SYSTEM.openReadOnly(rom).use { handle ->
            val header = handle.read(0L, 512)
            val code = header.asciiString(HDR_GAME_CODE, 4)
            val rev = header[HDR_REVISION].toInt() and 0xFF
            val readAt: (Long, Int) -> ByteArray = { off, len -> handle.read(off, len) }

            if (isHgss(code, rev) && HeartfeltGold.matches(readAt)) {
                return heartfeltSaveTables(handle, header, names)
            }
            if (OriginHeartGold.matches(readAt)) {
                return originSaveTables(handle, header, names)
            }
            // hgss here covers the remaining HGSS-code ROMs, Sacred Gold among them.
            val hgss = isHgss(code, rev) && !OriginHeartGold.matches(readAt)
            val platinum = isPlatinum(code, rev)
            val dp = !hgss && !platinum && isDiamondPearl(code)
            if (!hgss && !platinum && !dp) return null
            // Diamond/Pearl is accepted only when its species bank has exactly 496 lines.
            if (dp && names.species.size != 496) return null
            val renegade = platinum && RenegadePlatinum.matches(readAt)

            // Text, personal, level-up learnset, evolution and move archives, in that order.
            val paths = when {
                hgss -> listOf("/a/0/2/7", "/a/0/0/2", "/a/0/3/3", "/a/0/3/4", "/a/0/1/1")
                dp -> listOf(
                    "/msgdata/msg.narc",
                    if (code == "APAE") "/poketool/personal_pearl/personal.narc"
                    else "/poketool/personal/personal.narc",
                    "/poketool/personal/wotbl.narc",
                    "/poketool/personal/evo.narc",
                    "/poketool/waza/waza_tbl.narc",
                )
                else -> listOf(
                    "/msgdata/pl_msg.narc",
                    "/poketool/personal/pl_personal.narc",
                    "/poketool/personal/wotbl.narc",
                    "/poketool/personal/evo.narc",
                    "/poketool/waza/pl_waza_tbl.narc",
                )
            }
            // The same bank numbers that NAMES_PLATINUM, NAMES_DIAMOND and the HeartGold variants
            // use for abilities.
            val textBankIndex = when {
                platinum -> 610
                dp -> 552
                else -> when (code[3]) {
                    'J' -> 711
                    'K' -> 715
                    else -> 720
                }
            }
            val textArchive = file(handle, header, paths[0]) ?: return null
            val textBank = Narc(textArchive).member(textBankIndex) ?: return null
            val textLines = Gen4Text.lines(textBank) ?: return null
            val personal = Narc(file(handle, header, paths[1]) ?: return null)
            val levelUp = Narc(file(handle, header, paths[2]) ?: return null)
            val evolutions = Narc(file(handle, header, paths[3]) ?: return null)
            val moveTable = Narc(file(handle, header, paths[4]) ?: return null)
            val dexArchive = file(
                handle, header,
                if (platinum) "/poketool/pl_pokezukan.narc"
                else if (dp) "/poketool/pokezukan.narc"
                else "/a/1/3/8",
            )
            val dexOrder = dexArchive?.let { Narc(it).member(0) }

            // Platinum copies the built-in table and marks item 0 as -1. HGSS reads the pocket
            // bits from the item archive for each entry of the index table. Diamond/Pearl takes
            // the first DP_ITEMS Platinum entries and also blanks GRISEOUS_ORB.
            val itemPockets: IntArray = if (platinum) {
                gen4ItemPocketsPlatinum.copyOf().also { it[0] = -1 }
            } else if (!dp) {
                val itemData = Narc(file(handle, header, "/a/0/1/7") ?: return null)
                IntArray(gen4ItemDataIndexHeartGold.size) { index ->
                    val entry = itemData.member(gen4ItemDataIndexHeartGold[index])
                    // Pocket id sits in bits 7..10 of the u16 at offset 8.
                    if (index != 0 && entry != null && entry.size >= 10) u16(entry, 8) shr 7 and 0xF else -1
                }
            } else {
                gen4ItemPocketsPlatinum.copyOf(DP_ITEMS).also {
                    it[0] = -1
                    it[GRISEOUS_ORB] = -1
                }
            }

            // Renegade reads 100 machines from the same ROM offset readRenegade uses.
            val tmMoves: IntArray = if (renegade) {
                val raw = handle.read(1002492L, 200)
                IntArray(100) { u16(raw, it * 2) }
            } else if (!platinum && !dp) {
                tmMovesHeartGold
            } else {
                tmMovesPlatinum
            }

            // First species found evolving into each target species.
            val preEvolution = IntArray(494)
            for (species in 1..493) {
                val entry = evolutions.member(species) ?: continue
                for (slot in 0 until 7) {
                    val off = slot * 6
                    if (off + 6 > entry.size) break
                    val target = u16(entry, off + 4)
                    if (u16(entry, off) != 0 && target in 1..493 && preEvolution[target] == 0) {
                        preEvolution[target] = species
                    }
                }
            }

            // Index 0 is included so that every list lines up with species numbers.
            val personalEntries = (0..493).map { personal.member(it) }
            // Level-up entries: u16 list ended by 0xFFFF, level in the top 7 bits, move in the low 9.
            val levelUpMoves = (0..493).map { species ->
                levelUp.member(species)?.let { entry ->
                    (0 until entry.size / 2).asSequence()
                        .map { u16(entry, it * 2) }
                        .takeWhile { it != 0xFFFF }
                        .map { (it shr 9) to (it and 0x1FF) }
                        .toList()
                } ?: emptyList()
            }
            // Byte 6 of each move record, or 0 when the record has 6 bytes or fewer.
            val movePp = IntArray(moveTable.size) { move ->
                moveTable.member(move)?.takeIf { it.size > 6 }?.let { it[6].toInt() and 0xFF } ?: 0
            }
            val evolutionEntries = (0..493).map { species ->
                evolutions.member(species)?.let { entry ->
                    (0 until 7).mapNotNull { slot ->
                        val off = slot * 6
                        if (off + 6 > entry.size) null
                        else Triple(u16(entry, off), u16(entry, off + 2), u16(entry, off + 4))
                            .takeIf { it.first != 0 }
                    }
                } ?: emptyList()
            }

            val language = when (code[3]) {
                'D' -> 5
                'F' -> 3
                'S' -> 7
                'I' -> 4
                'J' -> 1
                'K' -> 8
                else -> 2
            }
            val layout = if (platinum) Gen4Layout.PLATINUM else if (dp) Gen4Layout.DP else Gen4Layout.HGSS
            // 494 u16 entries, 0 past the archive's end. An absent archive leaves the array empty.
            val dexNumbers = if (dexOrder != null) {
                IntArray(494) { i -> if (i * 2 + 2 <= dexOrder.size) u16(dexOrder, i * 2) else 0 }
            } else {
                IntArray(0)
            }
            // Only Renegade and Sacred Gold get a family of their own; the other Gen 4 ROMs that
            // reach this point are labelled retail.
            val variant = when {
                renegade -> "renegade-platinum"
                hgss && SacredGold.matches(readAt) -> "sacred-gold"
                else -> "retail"
            }

            Gen4GameData(
                names.species, names.moves, names.items,
                textLines, personalEntries, levelUpMoves, preEvolution, tmMoves, movePp, itemPockets,
                evolutionEntries, language, layout, dexNumbers, variant,
            )
        }
    }

    /**
     * Builds Gen4GameData for species ids up to 1534 from HGSS archive paths, a single learnset
     * table and the dex archive /a/0/2/8. A missing required archive gives null; the gender table
     * and dex order are optional.
     */
    private fun heartfeltSaveTables(f: FileHandle, header: ByteArray, names: Names): Gen4GameData? {
        val talkBin = file(f, header, "/a/0/2/7") ?: return null
        val talkLines = Gen4Text.lines(Narc(talkBin).member(720) ?: return null) ?: return null
        val personalAll = Narc(file(f, header, "/a/0/0/2") ?: return null)
        val learnTable = Narc(file(f, header, "/a/0/3/3") ?: return null).member(0) ?: return null
        val evosAll = Narc(file(f, header, "/a/0/3/4") ?: return null)
        val byteSixAll = Narc(file(f, header, "/a/0/1/1") ?: return null)
        val zukan = Narc(file(f, header, "/a/0/2/8") ?: return null)
        val zukanEntriesBin = zukan.member(14) ?: return null
        val genderRatiosBin = zukan.member(7)
        val itemData = Narc(file(f, header, "/a/0/1/7") ?: return null)
        val dexOrderBin = file(f, header, "/a/1/3/8")?.let { Narc(it).member(0) }

        // Up to 9 six-byte slots per species: (method, parameter, target species in the low 11 bits).
        val evolutions = (0..1534).map { species ->
            val data = evosAll.member(species)
            if (data == null) {
                emptyList()
            } else {
                (0 until 9).mapNotNull { slot ->
                    val o = slot * 6
                    if (o + 6 <= data.size) {
                        // Targets are masked to 11 bits and kept only in 1 to 1534, which keeps
                        // the preEvolutions indexing below in range.
                        Triple(u16(data, o), u16(data, o + 2), u16(data, o + 4) and 0x7ff)
                            .takeIf { it.first != 0 && it.third in 1..1534 }
                    } else {
                        null
                    }
                }
            }
        }
        // First species that evolves into each target.
        val preEvolutions = IntArray(1535)
        evolutions.forEachIndexed { species, evos ->
            for (evo in evos) {
                if (preEvolutions[evo.third] == 0) {
                    preEvolutions[evo.third] = species
                }
            }
        }
        val species = names.species
        val moves = names.moves
        val items = names.items
        val personal = (0..1534).map { personalAll.member(it) }
        // 164 bytes per species, up to 41 four-byte (level, move) entries, ended by 0xFFFF.
        val learnsets = (0..1534).map { s ->
            val base = s * 164
            (0 until HEARTFELT_LEARNSET).asSequence()
                .map { base + it * 4 }
                .takeWhile { it + 4 <= learnTable.size && u16(learnTable, it) != 0xFFFF }
                .map { u16(learnTable, it + 2) to u16(learnTable, it) }
                .toList()
        }
        val machines = tmMovesHeartGold
        val byteSix = IntArray(byteSixAll.size) { i ->
            byteSixAll.member(i)?.takeIf { it.size > 6 }?.let { it[6].toInt() and 0xff } ?: 0
        }
        val itemPockets = IntArray(itemData.size) { i ->
            val data = itemData.member(i)
            if (i != 0 && data != null && data.size >= 10) u16(data, 8) shr 7 and 0xf else -1
        }
        val dexOrder = if (dexOrderBin != null) {
            IntArray(1535) { i ->
                val o = i * 2
                if (o + 2 <= dexOrderBin.size) u16(dexOrderBin, o) else 0
            }
        } else {
            IntArray(0)
        }
        // National numbers come from HeartfeltGold.nationalOf for every id from 0 to 1534.
        val nationalDex = IntArray(1535) { HeartfeltGold.nationalOf(it) }
        // 44 bytes per species.
        val zukanEntries = (0..1534).map { s ->
            val o = s * 44
            // Entries past the end of the table become empty arrays, and a partial last record is
            // kept short.
            zukanEntriesBin.copyOfRange(minOf(zukanEntriesBin.size, o), minOf(zukanEntriesBin.size, o + 44))
        }
        val genderRatios = if (genderRatiosBin != null) {
            IntArray(1535) { i ->
                val o = i * 2
                if (o + 2 <= genderRatiosBin.size) u16(genderRatiosBin, o) else 0
            }
        } else {
            null
        }
        // The language is fixed at 2 and the layout is HEARTFELT. The positional values after the
        // family are the last species, the national numbers, the zukan entries and a final flag.
        return Gen4GameData(
            species, moves, items, talkLines, personal, learnsets, preEvolutions, machines, byteSix, itemPockets,
            evolutions, 2, Gen4Layout.HEARTFELT, dexOrder, "heartfelt-gold", 1534, nationalDex, zukanEntries, true,
            genderRatios = genderRatios,
        )
    }

    /**
     * Origin's save tables for ids 0 to 1440. Tutor and level-up moves feed a list of learnable
     * machines per species, instead of the bitmask dexOrigin writes.
     */
    private fun originSaveTables(f: FileHandle, header: ByteArray, names: Names): Gen4GameData? {
        val talkBin = file(f, header, "/a/0/2/7") ?: return null
        val talkLines = Gen4Text.lines(Narc(talkBin).member(711) ?: return null) ?: return null
        val personalAll = Narc(file(f, header, "/a/0/0/2") ?: return null)
        val learnAll = Narc(file(f, header, "/a/0/3/3") ?: return null)
        val evosAll = Narc(file(f, header, "/a/0/3/4") ?: return null)
        val byteSixAll = Narc(file(f, header, "/a/0/1/1") ?: return null)
        val tutorAll = Narc(file(f, header, "/data/tutor_moves.narc") ?: return null)
        val itemData = Narc(file(f, header, "/a/0/1/7") ?: return null)
        val machines = readMachines(f)

        // Four-byte entries read until (0xFFFF, 0); entries with 0xFFFF or 0 are skipped.
        val learnsets = (0..1440).map { s ->
            val data = learnAll.member(s)
            if (data == null) {
                emptyList()
            } else {
                (0 until data.size / 4).asSequence()
                    .map { u16(data, it * 4) to u16(data, it * 4 + 2) }
                    .takeWhile { it.first != 0xFFFF || it.second != 0 }
                    .filter { it.first != 0xFFFF && it.second != 0 }
                    .toList()
            }
        }
        val evolutions = (0..1440).map { s ->
            val data = evosAll.member(s)
            if (data == null) {
                emptyList()
            } else {
                (0 until data.size / 6).mapNotNull { slot ->
                    val o = slot * 6
                    // Targets are masked to 11 bits, so 0x0805 counts as species 5, and only
                    // targets in 1 to 1440 are kept.
                    Triple(u16(data, o), u16(data, o + 2), u16(data, o + 4) and 0x7ff)
                        .takeIf { it.first != 0 && it.third in 1..1440 }
                }
            }
        }
        val preEvolutions = IntArray(1441)
        evolutions.forEachIndexed { s, evos ->
            for (evo in evos) {
                if (preEvolutions[evo.third] == 0) {
                    preEvolutions[evo.third] = s
                }
            }
        }
        // Machine moves each species can learn: tutor and level-up moves, plus move 216 for all and every
        // machine for species 151.
        val machineCompatibility = (0..1440).map { s ->
            val learnable = HashSet<Int>()
            tutorAll.member(s)?.let { data ->
                for (i in 0 until data.size / 2) {
                    val move = u16(data, i * 2)
                    if (move != 0xFFFF) {
                        learnable.add(move)
                    }
                }
            }
            for (entry in learnsets[s]) {
                learnable.add(entry.second)
            }
            // Zero machine entries are never listed.
            machines.filter { it != 0 && (s == MEW || it == MOVE_RETURN || it in learnable) }.toIntArray()
        }
        val species = names.species
        val moves = names.moves
        val items = names.items
        val personal = (0..1440).map { personalAll.member(it) }
        val byteSix = IntArray(byteSixAll.size) { i ->
            byteSixAll.member(i)?.takeIf { it.size > 6 }?.let { it[6].toInt() and 0xff } ?: 0
        }
        val itemPockets = IntArray(itemData.size) { i ->
            val data = itemData.member(i)
            if (i != 0 && data != null && data.size >= 10) u16(data, 8) shr 7 and 0xf else -1
        }
        // The national number equals the id for 1 to 1025, and is 0 for Origin's higher ids.
        val nationalDex = IntArray(1441) { if (it in 1..1025) it else 0 }
        // Machines 0 to 99 map to items 328 to 427, and the rest to 537 onward (100 + 437).
        val machineItems = IntArray(machines.size) { if (it < 100) it + 328 else it + 437 }
        // Three u16 ability ids at +22, +24 and +26, or three zeros for a record shorter than 28
        // bytes.
        val abilitySlots = (0..1440).map { s ->
            personalAll.member(s)?.takeIf { it.size >= 28 }
                ?.let { intArrayOf(u16(it, 22), u16(it, 24), u16(it, 26)) }
                ?: IntArray(3)
        }
        return Gen4GameData(
            species, moves, items, talkLines, personal, learnsets, preEvolutions, machines, byteSix, itemPockets,
            evolutions, 1, Gen4Layout.ORIGIN,
            family = "origin-heartgold",
            lastSpecies = 1440,
            nationalNumbers = nationalDex,
            machineMoveLists = machineCompatibility,
            tmItems = machineItems,
            abilityLists = abilitySlots,
            originRecord = true,
        )
    }

    /**
     * Per-game file paths and table indices of a Gen 5 ROM.
     * [frontMember] maps a species to its member index in the [front] archive;
     * [categoryLine] and [descriptionLine] map a species to its line in the
     * [category] and [description] text banks.
     */
    private data class Gen5Files(
        val icons: String,
        val items: String,
        val dex: String,
        val front: String,
        val iconPalettes: ByteArray,
        val itemIcons: Map<Int, Int>, // item id -> icon index
        val townMap: String,
        val map: String,
        val town: (Int) -> String,
        val player: String,
        val cursor: (Int) -> String,
        val townCells: List<Pair<Int, IntArray>>,
        val description: Int,
        val category: Int,
        val abilities: Int,
        val regional: Int,
        val iconBase: Int = 7,
        val iconIds: List<IntRange> = listOf(1..650),
        val iconNumber: (Int) -> Int = { it },
        val mapAndDex: Boolean = true,
        val dexSpecies: List<IntRange> = listOf(1..649),
        val categoryLine: (Int) -> Int = { it },
        val descriptionLine: (Int) -> Int = { it },
        val frontMember: (Int) -> Int = { it * 20 },
        val wideMap: Boolean = false,
    )

    /**
     * The Gen 4 icon archive (HeartGold/SoulSilver's unless [platinum] or [diamond]; Renegade is
     * Platinum) and its palette index per species; Renegade's table is read from the ROM itself.
     */
    private fun gen4IconSource(h: FileHandle, platinum: Boolean, diamond: Boolean, renegade: Boolean): Pair<String, ByteArray> =
        when {
            platinum -> "/poketool/icongra/pl_poke_icon.narc"
            diamond -> "/poketool/icongra/poke_icon.narc"
            else -> "/a/0/2/0"
        } to when {
            // Renegade's 540 palette bytes are read from a fixed ROM offset; the other games use
            // built-in tables.
            renegade -> h.read(0xF4780L, 540)
            platinum || diamond -> iconPalettesPlatinum
            else -> iconPalettesHeartGold
        }

    /**
     * The party/box icons of the DS ROM at [rom], decoded on demand from the same icon archive,
     * palettes and palette tables that [extractTo] exports them from. Throws for a ROM that is no
     * supported game or has no icon archive; the callers run it inside runCatching.
     */
    fun monIcons(rom: Path): MonIcons = FileSystem.SYSTEM.openReadOnly(rom).use { h ->
        val header = h.read(0L, 512)
        val code = asciiString(header, 12, 4)
        val rev = header[30].toInt() and 0xFF
        val romReader = { off: Long, len: Int -> h.read(off, len) }
        val platinum = isPlatinum(code, rev)
        val hgss = isHgss(code, rev)
        val white = (code == "IRAO" || code == "IRAF") && rev == 0 || portIs(code, rev, GameKind.WHITE)
        val black = (code == "IRBO" || code == "IRBF") && rev == 0 || portIs(code, rev, GameKind.BLACK) || white
        val white2 = code == "IRDO" && rev == 0 || portIs(code, rev, GameKind.WHITE2)
        val black2 = code == "IREO" && rev == 0 || portIs(code, rev, GameKind.BLACK2) || white2
        val diamond = isDiamondPearl(code)
        // Throws when the archive is missing, which is how monIcons throws for such ROMs.
        fun narc(path: String) = Narc(file(h, header, path) ?: error("no icon archive $path"))
        // A missing member becomes an empty array, so icon returns null for it and MonIcons
        // records the id as missing.
        fun member(n: Narc): (Int) -> ByteArray = { n.member(it) ?: ByteArray(0) }
        val boundlessBuild = if (code == "IMWE") BoundlessBlack2.buildOf(romReader) else null
        when {
            // Origin: species n is member 7 + 2n; its egg (member 2889) takes palette 0.
            OriginHeartGold.matches(romReader) -> narc("/data/pokeicon.narc").let { n ->
                MonIcons(member(n), palettes(n.member(0)), h.read(1062908L, 1441), 7, 2, 1441, 1440)
            }
            // Heartfelt: species n is member n + 7, palettes from member 9 of /a/0/2/8; no egg icon.
            hgss && HeartfeltGold.matches(romReader) -> narc("/a/0/2/0").let { n ->
                val ids = narc("/a/0/2/8").member(9) ?: error("no icon palette table")
                // An egg id of 0 means there is no egg: get maps isEgg to 0, which fails its range
                // check.
                MonIcons(member(n), palettes(n.member(0)), ids, 7, 1, 0, minOf(1534, ids.size - 1))
            }
            boundlessBuild != null || black || black2 -> {
                val files = when {
                    boundlessBuild != null ->
                        boundlessFiles(Gen5Lz.arm9(h, header)?.bytes ?: error("no arm9"), boundlessBuild) ?: error("no Boundless tables")
                    black2 && Black2Redux.matches(romReader) -> reduxFiles(h, code == "IRDO")
                    black2 -> GEN5_BLACK2_FILES
                    white -> GEN5_WHITE_FILES
                    else -> GEN5_BLACK_FILES
                }
                val n = narc("/a/0/0/7")
                // Icon graphics occupy every other member from iconBase, numbered by iconNumber; the
                // egg is id 650, after the 649 species.
                MonIcons({ id -> n.member(files.iconBase + files.iconNumber(id) * 2) ?: ByteArray(0) },
                    palettes(n.member(0)), files.iconPalettes, 0, 1, BLACK_EGG, files.iconIds.maxOf { it.last })
            }
            platinum || hgss || diamond -> {
                val renegade = platinum && RenegadePlatinum.matches(romReader)
                val (iconPath, palIdx) = gen4IconSource(h, platinum, diamond, renegade)
                val n = narc(iconPath)
                // Dex N is member N + 7; 494, the last one exported, is the egg.
                MonIcons(member(n), palettes(n.member(0)), palIdx, 7, 1, EGG, 493)
            }
            else -> error("not a supported DS game: $code")
        }
    }

    /**
     * Cached species icons. Icons that can't be decoded are remembered in
     * [missing] so they aren't tried again.
     */
    class MonIcons(
        private val member: (Int) -> ByteArray,
        private val palettes: List<IntArray>,
        private val palIdx: ByteArray, // species -> palette slot
        private val base: Int,
        private val step: Int,
        private val egg: Int,
        private val last: Int = egg,
    ) {
        private val cache = LockedMap<Int, RomArt.Image>()
        private val missing = LockedMap<Int, Unit>()

        fun get(species: Int, isEgg: Boolean = false): RomArt.Image? {
            val s = if (isEgg) egg else species
            // Ids outside 1 to the larger of egg and last are rejected before the archive is
            // touched, as are ids already known to fail.
            if (s !in 1..maxOf(egg, last) || missing.contains(s)) return null
            cache.get(s)?.let { return it }
            val palette = palettes.getOrNull(palIdx.getOrNull(s)?.toInt() ?: 0)
            // The palette slot defaults to 0 past the table. A missing palette is recorded as
            // missing, just like a graphic that cannot be decoded.
            val image = if (palette != null) icon(member(base + step * s), palette) else null
            if (image == null) missing.set(s, Unit) else cache.set(s, image)
            return image
        }
    }

    /** Per-ROM name and description tables. */
    class Names(
        val species: List<String>,
        val moves: List<String>,
        val items: List<String>,
        val places: List<String>,
        val language: Char,
        val gen5: Boolean = false,
        /** Black 2 / White 2 ROM: its added item names are layered on top of Black's. */
        val bw2: Boolean = false,
        val itemTexts: List<String> = emptyList(),
        val moveTexts: List<String> = emptyList(),
        val russian: Boolean = false,
        /** Ability names by ability id. */
        val abilities: List<String> = emptyList(),
    ) {
        /** Built-in species names, overridden by the ROM's own non-blank names (ids above 0). */
        val speciesMerged: Map<Int, String> by lazy {
            // The built-in map comes first and ROM names are added on top, so a non-blank ROM name
            // replaces the built-in one for its id.
            val gen4naming = if (gen5) speciesNamesBlack
                             else speciesNamesPlatinum
            gen4naming + (1 until species.size).mapNotNull { i -> species(i)?.takeIf { i > 0 }?.let { i to it } }
        }

        /** Built-in move data by move id, with the name replaced by the ROM's own where it has one. */
        val movesMerged: Map<Int, MoveInfo> by lazy {
            val base = if (gen5) moveDataBlack else moveDataPlatinum
            // Only ids in the built-in table appear; a ROM move with no built-in entry is not
            // added.
            base.mapValues { (i, info) -> move(i)?.let { info.copy(name = it) } ?: info }
        }
        /** Heart Gold item names, overridden by the ROM's own non-blank names (ids above 0). */
        private val itemsHg: Map<Int, String> by lazy {
            // The range includes id 0, but the takeIf drops it, so id 0 is never taken from the
            // ROM.
            itemNamesHeartGold + (0 until items.size).mapNotNull { i -> item(i)?.takeIf { i > 0 }?.let { i to it } }
        }
        /** Black 2 (Black + added), Black or Platinum item names, overridden by the ROM's own
         *  non-blank names (ids above 0). */
        private val itemsPt: Map<Int, String> by lazy {
            (if (bw2) itemNamesBlack + itemNamesBlack2Added
             else if (gen5) itemNamesBlack else itemNamesPlatinum) +
                (0 until items.size).mapNotNull { i -> item(i)?.takeIf { i > 0 }?.let { i to it } }
        }
        fun species(id: Int): String? = species.getOrNull(id)?.takeIf { it.isNotBlank() }
        /**
         * Trimmed, and id 0 excluded, unlike the other lookups, which keep surrounding spaces and
         * accept id 0.
         */
        fun ability(id: Int): String? = abilities.getOrNull(id)?.trim()?.takeIf { it.isNotEmpty() && id > 0 }
        fun move(id: Int): String? = moves.getOrNull(id)?.takeIf { it.isNotBlank() }
        fun item(id: Int): String? = items.getOrNull(id)?.takeIf { it.isNotBlank() }
        /** Item description text, collapsed to one line. */
        fun itemText(id: Int): String? = itemTexts.getOrNull(id)?.let(::oneLine)
        /** Move description text, collapsed to one line. */
        fun moveText(id: Int): String? = moveTexts.getOrNull(id)?.let(::oneLine)
        fun place(id: Int): String? = places.getOrNull(id)?.takeIf { it.isNotBlank() }
        /** Item names keyed by item id: the Heart Gold table or the Platinum/Black one. */
        fun itemsMerged(heartGold: Boolean): Map<Int, String> = if (heartGold) itemsHg else itemsPt
    }

    // ─────────── NARC ───────────
    private class Narc(val d: ByteArray) {
        private val fat: Int
        private val count: Int
        private val base: Int

        init {
            require(d.asciiString(0, 4) == "NARC") { "not a NARC" }
            // FATB block follows the header; FNTB follows FATB; file data starts after the GMIF header.
            val fatb = u16(d, 12)
            // The entry count sits at FATB+8, and the 8-byte start and end entries begin at
            // FATB+12.
            fat = fatb + 12
            count = u16(d, fatb + 8)
            val fntb = fatb + u32(d, fatb + 4).toInt()
            // base skips FNTB and the 8-byte GMIF header, so member offsets count from the start
            // of the file data.
            base = fntb + u32(d, fntb + 4).toInt() + 8
        }

        fun member(i: Int): ByteArray? {
            if (i < 0 || i >= count) return null
            val s = u32(d, fat + i * 8).toInt()
            val e = u32(d, fat + i * 8 + 4).toInt()
            // Returns a copy, so callers may change it without touching the archive. An offset
            // range that is out of bounds makes copyOfRange throw.
            return d.copyOfRange(base + s, base + e)
        }
        val size get() = count
    }
}
