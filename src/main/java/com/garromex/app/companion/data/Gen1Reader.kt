/*
 * Reads a running game's memory through a MemoryReader and builds one Telemetry snapshot: party,
 * bag, PC items, battle state, position, money, play time and several extra sections. Per-version
 * Gen1Config values supply the addresses and layout quirks. Most configs are copies of GEN1_YELLOW
 * or GEN1_RED, so any field a copy doesn't list keeps its parent's value. readGen1Telemetry reads
 * fixed-size buffers and passes offsets into them to the decode helpers. Those helpers return null
 * for empty or invalid slots, which mapNotNull then drops. Battle-only reads (battle structs, foe
 * party, menu cursor) happen only when the battle-type byte is 1 or 2.
 */
package com.garromex.app.companion.data

/**
 * Screen row of the battle menu's top item; readGen1BattleInput treats the cursor as being in the
 * battle menu only when the menu row equals this.
 */
private const val BATTLE_MENU_TOP = 14
/**
 * Default name length in bytes, used by gen1Nickname when the caller passes no length.
 */
private const val GEN1_NAME_LEN = 11
/**
 * Entry count handed to gbItemPairs along with the 102 bytes read from the PC item address.
 */
private const val GEN1_PC_ITEMS = 50
/**
 * Tile value that isCursorShown compares against the tile-map byte at the cursor position.
 */
private const val TILE_CURSOR = 0xED

/** Struct sizes of a Gen 1 battle mon and party mon. */
const val GEN1_BATTLE_MON_SIZE = 29
/**
 * Stride of one party struct; six are read back to back, so each party buffer is 264 bytes.
 */
const val GEN1_PARTY_MON_SIZE = 44

/**
 * Base config that the European and Red configs derive from by copy, so a field changed here
 * reaches every derived config that does not override it.
 */
val GEN1_YELLOW = Gen1Config(
    partyCount = 53602, partyMons = 53610, bagCount = 54044, money = 54086,
    badges = 54101, curMap = 54109, yCoord = 54112, xCoord = 54113,
    isInBattle = 53334, battleMon = 53267,
    enemyMon = 53220, enemyMonPartyPos = 53223,
    enemyPartyCount = 55451, enemyMons = 55459,
    internalToDex = gen1InternalToDexYellow,
    topMenuItemY = 52260, moveMenuType = 52443, tileMap = 50080,
    pokedex = POKEDEX_YELLOW,
    playTime = 55872,
    partyMenuType = 53372, playerMonNumber = 52271, pcItems = 54585,
)

/**
 * Yellow's addresses shifted up by 5, for example partyCount 53602 becomes 53607. Only the
 * language variants below use this config.
 */
private val GEN1_YELLOW_EUROPE = GEN1_YELLOW.copy(
    partyCount = 53607, partyMons = 53615, bagCount = 54049, money = 54091,
    badges = 54106, curMap = 54114, yCoord = 54117, xCoord = 54118,
    isInBattle = 53339, battleMon = 53272,
    enemyMon = 53225, enemyMonPartyPos = 53228,
    enemyPartyCount = 55456, enemyMons = 55464,
    playTime = 55877,
    partyMenuType = 53377, pcItems = 54590,
)

/**
 * Overrides the two columns that readGen1BattleInput matches against the cursor column to spot the
 * battle menu.
 */
val GEN1_YELLOW_DE = GEN1_YELLOW_EUROPE.copy(
    pokedex = POKEDEX_YELLOW_DE, language = 'D', gameCode = "APSD",
    battleMenuLeftX = 7, battleMenuRightX = 12,
)
val GEN1_YELLOW_FR = GEN1_YELLOW_EUROPE.copy(
    pokedex = POKEDEX_YELLOW_FR, language = 'F', gameCode = "APSF",
    battleMenuLeftX = 7, battleMenuRightX = 13,
)
val GEN1_YELLOW_IT = GEN1_YELLOW_EUROPE.copy(
    pokedex = POKEDEX_YELLOW_IT, language = 'I', gameCode = "APSI",
    battleMenuLeftX = 7, battleMenuRightX = 14,
)
/**
 * Sets no battle-menu columns, so it keeps whatever GEN1_YELLOW holds.
 */
val GEN1_YELLOW_ES = GEN1_YELLOW_EUROPE.copy(
    pokedex = POKEDEX_YELLOW_ES, language = 'S', gameCode = "APSS",
)

val GEN1_YELLOW_GEN2_GRAPHICS = GEN1_YELLOW.copy(pokedex = POKEDEX_YELLOW_GEN2_GRAPHICS)

/**
 * Most addresses sit one above Yellow's (partyCount 53603 against 53602). The internal-to-dex
 * table and the menu and tile-map addresses stay Yellow's.
 */
val GEN1_RED = GEN1_YELLOW.copy(
    partyCount = 53603, partyMons = 53611, bagCount = 54045, money = 54087,
    badges = 54102, curMap = 54110, yCoord = 54113, xCoord = 54114,
    isInBattle = 53335, battleMon = 53268,
    enemyMon = 53221, enemyMonPartyPos = 53224,
    enemyPartyCount = 55452, enemyMons = 55460,
    pokedex = POKEDEX_RED,
    playTime = 55873,
    partyMenuType = 53373, pcItems = 54586,
)

/**
 * Shares every Red address and differs only in its pokedex.
 */
val GEN1_BLUE = GEN1_RED.copy(pokedex = POKEDEX_BLUE)

val GEN1_RED_GEN2_GRAPHICS = GEN1_RED.copy(pokedex = POKEDEX_RED_GEN2_GRAPHICS)

val GEN1_SHIN_RED = GEN1_RED.copy(pokedex = POKEDEX_SHIN_RED)

/**
 * Red's addresses shifted up by 5. The French, Italian and Spanish configs copy this one and
 * change the language code, which selects the charset, and the menu columns.
 */
val GEN1_RED_DE = GEN1_RED.copy(
    partyCount = 53608, partyMons = 53616, bagCount = 54050, money = 54092,
    badges = 54107, curMap = 54115, yCoord = 54118, xCoord = 54119,
    isInBattle = 53340, battleMon = 53273,
    enemyMon = 53226, enemyMonPartyPos = 53229,
    enemyPartyCount = 55457, enemyMons = 55465,
    pokedex = POKEDEX_RED_DE,
    playTime = 55878,
    language = 'D', gameCode = "APAD",
    battleMenuLeftX = 7, battleMenuRightX = 12,
    partyMenuType = 53378, pcItems = 54591,
)

val GEN1_BLUE_DE = GEN1_RED_DE.copy(pokedex = POKEDEX_BLUE_DE, gameCode = "APED")

val GEN1_RED_FR = GEN1_RED_DE.copy(
    pokedex = POKEDEX_RED_FR, language = 'F', gameCode = "APAF",
    battleMenuLeftX = 7, battleMenuRightX = 13,
)

val GEN1_BLUE_FR = GEN1_RED_FR.copy(pokedex = POKEDEX_BLUE_FR, gameCode = "APEF")

val GEN1_RED_IT = GEN1_RED_DE.copy(
    pokedex = POKEDEX_RED_IT, language = 'I', gameCode = "APAI",
    battleMenuLeftX = 7, battleMenuRightX = 14,
)

val GEN1_BLUE_IT = GEN1_RED_IT.copy(pokedex = POKEDEX_BLUE_IT, gameCode = "APEI")

/**
 * Spanish Red uses columns 9 and 15, unlike Spanish Yellow, which keeps the base columns.
 */
val GEN1_RED_ES = GEN1_RED_DE.copy(
    pokedex = POKEDEX_RED_ES, language = 'S', gameCode = "APAS",
    battleMenuLeftX = 9, battleMenuRightX = 15,
)

val GEN1_BLUE_ES = GEN1_RED_ES.copy(pokedex = POKEDEX_BLUE_ES, gameCode = "APES")

/** Japanese-layout Green: shorter names, its own charset and a double-spaced move menu. */
val GEN1_GREEN_LANDAR = GEN1_RED.copy(
    partyCount = 53539, partyMons = 53547, bagCount = 53921, money = 53963,
    badges = 53973, curMap = 53981, yCoord = 53984, xCoord = 53985,
    isInBattle = 53300, battleMon = 53243,
    enemyMon = 53196, enemyMonPartyPos = 53199,
    enemyPartyCount = 55323, enemyMons = 55331,
    topMenuItemY = 52260, moveMenuType = 52443, tileMap = 50080,
    pokedex = POKEDEX_GREEN_LANDAR,
    playTime = 55677,
    battleMenuLeftX = 10, battleMenuRightX = 15,
    partyMenuType = 53338, playerMonNumber = 52271, pcItems = -1,
    enemyUnmodified = 52516, nameLength = 6, charset = Gen1Charset.GREEN_EN,
    moveMenuTop = 8, moveMenuX = 1, moveMenuRowStep = 2,
    japanese = true,
)

/** Most addresses live in switchable WRAM bank 1. */
val GEN1_PURE_RED = GEN1_RED.copy(
    partyCount = wramx(1, 53611), partyMons = wramx(1, 53619),
    bagCount = wramx(1, 54594), money = wramx(1, 54095),
    badges = wramx(1, 54110), curMap = wramx(1, 54118),
    yCoord = wramx(1, 54121), xCoord = wramx(1, 54122),
    isInBattle = wramx(1, 53335), battleMon = wramx(1, 53268),
    enemyMon = 53219, enemyMonPartyPos = 53222,
    enemyPartyCount = wramx(1, 55460), enemyMons = wramx(1, 55468),
    internalToDex = gen1InternalToDexPureRgb,
    pokedex = POKEDEX_PURE_RED,
    playTime = wramx(1, 55881),
    partyMenuType = wramx(1, 53373),
    bagSlots = 30, pcItems = -1, wramBank = 1,
)

/**
 * Same addresses and bank as GEN1_PURE_RED; only the pokedex differs.
 */
val GEN1_PURE_BLUE = GEN1_PURE_RED.copy(pokedex = POKEDEX_PURE_BLUE)

/**
 * Keeps Yellow's party and battle-struct addresses but moves money, badges, map and coordinates,
 * and reads 59 bag slots.
 */
val GEN1_YELLOW_LEGACY = GEN1_YELLOW.copy(
    bagCount = 54044, money = 54164, badges = 54179, curMap = 54187,
    yCoord = 54190, xCoord = 54191, isInBattle = 53335,
    pokedex = POKEDEX_YELLOW_LEGACY,
    bagSlots = 59, pcItems = -1,
)

/**
 * Red's addresses with its own internal-to-dex table; a pcItems of -1 turns PC item reading off.
 */
val GEN1_BROWN = GEN1_RED.copy(
    internalToDex = gen1InternalToDexBrown,
    pokedex = POKEDEX_BROWN,
    pcItems = -1,
)

val GEN1_BROWN_V601 = GEN1_BROWN.copy(pokedex = POKEDEX_BROWN_V601)

/**
 * Filler for battle slots that have no decoded mon, so Telemetry always gets four entries.
 */
private val EMPTY_BATTLE_MON = BattleMon(0, 0, 0, 0, 0, 0, 0, intArrayOf(0, 0, 0, 0), intArrayOf(0, 0, 0, 0))

/**
 * Byte as an unsigned value 0..255; a byte of -1 gives 255.
 */
private fun readU8(b: ByteArray, o: Int) = b[o].toInt() and 0xFF
/**
 * High byte first: bytes 0x01 0x2C give 300.
 */
private fun readBigEndian16(b: ByteArray, o: Int) = (readU8(b, o) shl 8) or readU8(b, o + 1)

/**
 * An internal index outside the table yields 0, which every decoder treats as an empty slot.
 */
private fun Gen1Config.dex(internal: Int) = internalToDex.getOrElse(internal) { 0 }

/**
 * Reads one battle struct from offset 0 and needs at least 29 bytes. It takes HP at 1 and max HP
 * at 15, level at 14, status at 4, moves at 8..11, DVs at 12..13 and PP at 25..28, keeping only
 * the low six bits of each PP byte. Returns null when the species maps to 0.
 */
fun decodeGen1BattleMon(raw: ByteArray, cfg: Gen1Config): BattleMon? {
    val dex = cfg.dex(readU8(raw, 0)).takeIf { it != 0 } ?: return null
    return BattleMon(
        dex, readU8(raw, 14), readU8(raw, 5), readU8(raw, 6),
        readBigEndian16(raw, 1), readBigEndian16(raw, 15), readU8(raw, 4).toLong(),
        IntArray(4) { readU8(raw, 8 + it) },
        IntArray(4) { readU8(raw, 25 + it) and 0x3F },
        // Gen 1 has no shininess of its own; the DVs are judged by the Gen 2 rule.
        shiny = gen2Shiny(readU8(raw, 12), readU8(raw, 13)),
    )
}

/** A wild foe with its unmodified stats appended after the battle struct. */
fun gen1WildFoe(raw: ByteArray, unmodified: ByteArray, cfg: Gen1Config): Mon? {
    // If the battle struct is empty, no foe is produced.
    val battle = decodeGen1BattleMon(raw, cfg) ?: return null
    // The unmodified bytes are appended, so gen1Stats reads the five stats starting at raw.size
    // (29). The DVs still come from offset 12 of the battle struct, and stat exp is given as five
    // zeros.
    val ext = raw + unmodified
    return Mon(battle.species, battle.level, battle.hp, battle.maxHp, battle.status1,
        battle.moves, battle.pp, 3, stats = gen1Stats(ext, 12, List(5) { 0 }, raw.size),
        shiny = battle.shiny)
}

/**
 * Returns null when the species maps to 0 or the level at off+33 lies outside 1..100. Stat exp is
 * five 16-bit words from off+17, the DVs are at off+27, and the stats start at off+34, where the
 * first value also serves as max HP.
 */
fun decodeGen1PartyMon(raw: ByteArray, off: Int, cfg: Gen1Config): Mon? {
    val dex = cfg.dex(readU8(raw, off)).takeIf { it != 0 } ?: return null
    val level = readU8(raw, off + 33).takeIf { it in 1..100 } ?: return null
    // Three-byte ID, most significant first: 0x01 0x02 0x03 gives 66051.
    val id = (readU8(raw, off + 14).toLong() shl 16) or (readU8(raw, off + 15).toLong() shl 8) or readU8(raw, off + 16).toLong()
    return Mon(dex, level, readBigEndian16(raw, off + 1),
        readBigEndian16(raw, off + 34), readU8(raw, off + 4).toLong(),
        IntArray(4) { readU8(raw, off + 8 + it) },
        IntArray(4) { readU8(raw, off + 29 + it) and 0x3F }, 3,
        id, gen1MonKey(raw, off),
        gen1Stats(raw, off + 27, List(5) { readBigEndian16(raw, off + 17 + it * 2) }, off + 34),
        shiny = gen2Shiny(readU8(raw, off + 27), readU8(raw, off + 28)))
}

/** DVs at `dvs`, five big-endian stats (HP, Atk, Def, Spd, Spc) at `hpStats`;
 *  Special is repeated as the sixth entry of the stat-exp and stat lists. */
fun gen1Stats(raw: ByteArray, dvs: Int, statExp: List<Int>, hpStats: Int): MonStats {
    // Five consecutive big-endian words. Index 4 is copied into a sixth entry for both lists, so
    // callers expecting six stats get Special twice.
    val stats = List(5) { readBigEndian16(raw, hpStats + it * 2) }
    return MonStats(gbDvs(readU8(raw, dvs), readU8(raw, dvs + 1)),
        statExp + statExp[4], -1,
        stats + stats[4], StatKind.GEN1)
}

/**
 * Returns null when the buffer is too short for the full length or when nothing printable remains
 * after trimming.
 */
fun gen1Nickname(raw: ByteArray, off: Int, charset: Gen1Charset, length: Int = GEN1_NAME_LEN): String? {
    if (off + length > raw.size) return null
    val chars = charset.chars
    val sb = StringBuilder()
    for (i in 0 until length) {
        val c = raw[off + i].toInt() and 0xFF
        // The name ends at the first 0 or 0x50 byte; later bytes are ignored even if they are
        // mapped.
        if (c == 0 || c == 0x50) break
        // Tiles without a mapping are skipped.
        chars[c]?.let { sb.append(it) }
    }
    return sb.toString().trim().takeIf { it.isNotEmpty() }
}

/**
 * German and French share one charset and Italian and Spanish another. Any other code, including
 * English, falls back to EN.
 */
fun gen1Charset(language: Char): Gen1Charset = when (language) {
    'D', 'F' -> Gen1Charset.DF
    'I', 'S' -> Gen1Charset.IS
    else -> Gen1Charset.EN
}

/** Battle-menu labels for a language code, English by default. */
fun gen1BattleMenuWords(language: Char): List<String> = when (language) {
    'D' -> listOf("KMPF", "PkMn", "ITEM", "FLUCHT")
    'F' -> listOf("ATTAQ", "PkMn", "OBJET", "FUITE")
    'I' -> listOf("LOTTA", "PkMn", "STRUM.", "FUGA")
    'S' -> listOf("LUCHA", "PkMn", "OBJ.", "ESC")
    else -> listOf("FIGHT", "PkMn", "ITEM", "RUN")
}

/** The on-screen battle cursor as (screen, optionIndex): screen 0 = not in battle
 *  (or no menu address), 1 = no recognised menu, 2 = battle menu (0 FIGHT, 1 PkMn,
 *  2 ITEM, 3 RUN), 3 = move menu (0–3), 5 = party menu. A menu counts only while
 *  the cursor tile is drawn in the tile map at its position. */
fun readGen1BattleInput(r: MemoryReader, cfg: Gen1Config): Pair<Int, Int> {
    // A config whose topMenuItemY is 0 always reports (0, -1).
    if (cfg.topMenuItemY == 0L) return 0 to -1
    val battleType = readU8(r.readCoreMemory(cfg.isInBattle, 1), 0)
    if (battleType != 1 && battleType != 2) return 0 to -1
    // The party menu is checked first, so while it is open it wins over the battle and move menus.
    val party = readGen1PartyMenu(r, cfg)
    if (party != null) {
        return 5 to party.pollCursor
    }
    // Five bytes from topMenuItemY are read: byte 0 is the row, 1 the column, 2 the item index and
    // 4 the value tested as useX; byte 3 is not used.
    val menus = r.readCoreMemory(cfg.topMenuItemY, 5)
    val row = readU8(menus, 0); val col = readU8(menus, 1)
    val useY = readU8(menus, 2); val useX = readU8(menus, 4)
    // Battle menu: 2×2, the column picks left/right and the item index the row.
    if (row == BATTLE_MENU_TOP && useX == 1 && useY <= 1 &&
        (col == cfg.battleMenuLeftX || col == cfg.battleMenuRightX)) {
        // The cursor row is two tiles lower for the second item: useY 1 checks row 16.
        val y = row + useY * 2
        if (isCursorShown(col, r, cfg, y)) {
            // The right column adds 1 and the lower row adds 2, so right column with useY 1 gives
            // 3 (RUN).
            return 2 to ((if (col == cfg.battleMenuRightX) 1 else 0) + useY * 2)
        }
    }
    // Move menu: item index 1..4 selects the row.
    if (row == cfg.moveMenuTop && col == cfg.moveMenuX && useY in 1..4 &&
        readU8(r.readCoreMemory(cfg.moveMenuType, 1), 0) == 0 &&
        isCursorShown(col, r, cfg, row + cfg.moveMenuRowStep * useY)) {
        // Items 1..4 map to indices 0..3. With Green's top 8 and step 2, item 3 is checked at row
        // 14.
        return 3 to (useY - 1)
    }
    // In battle, but no menu cursor matched.
    return 1 to -1
}

/**
 * The tile map is 20 bytes per row and 18 rows, row-major; positions off the map count as not
 * shown. For example, x 15 and y 16 reads tileMap + 335.
 */
private fun isCursorShown(x: Int, r: MemoryReader, cfg: Gen1Config, y: Int): Boolean =
    y in 0 until 18 && x < 20 && readU8(r.readCoreMemory(cfg.tileMap + y * 20 + x, 1), 0) == TILE_CURSOR

fun readGen1Telemetry(r: MemoryReader, cfg: Gen1Config): Telemetry {
    // Capped at 6 so a stray count never indexes past the six-struct buffer.
    val partyCount = readU8(r.readCoreMemory(cfg.partyCount, 1), 0).coerceAtMost(6)
    val partyBuf = r.readCoreMemory(cfg.partyMons, GEN1_PARTY_MON_SIZE * 6)
    // With 11-byte names the nickname block starts 330 bytes after partyMons; with Green's 6-byte
    // names it starts 300 bytes after.
    val nameLength = cfg.nameLength
    // Nicknames follow the six party structs and the six OT names.
    val nickBuf = r.readCoreMemory(cfg.partyMons + (nameLength + GEN1_PARTY_MON_SIZE) * 6, nameLength * 6)
    // A charset set in the config takes precedence over the one chosen from the language.
    val langCharset = cfg.charset ?: gen1Charset(cfg.language)

    // Slots that fail to decode are dropped, but each nickname still uses the original slot index
    // i, so names stay matched to their structs.
    val party = (0 until partyCount).mapNotNull { i ->
        decodeGen1PartyMon(partyBuf, i * GEN1_PARTY_MON_SIZE, cfg)
            ?.copy(nickname = gen1Nickname(nickBuf, i * nameLength, langCharset, nameLength))
    }

    // 0xFF terminates the bag list.
    val bagCount = readU8(r.readCoreMemory(cfg.bagCount, 1), 0).coerceAtMost(cfg.bagSlots)
    // Reads every slot's pair after the count byte, even though only bagCount pairs are used.
    val bagBuf = r.readCoreMemory(cfg.bagCount + 1, cfg.bagSlots * 2)
    // Stops at the first 0xFF item even when the count claims more entries.
    val bagPairs = (0 until bagCount)
        .map { (bagBuf[it * 2].toInt() and 0xFF) to (bagBuf[it * 2 + 1].toInt() and 0xFF) }
        .takeWhile { it.first != 0xFF }
        .map { (item, qty) -> Item(item, qty) }

    // A negative address means the game has no readable PC item list; any
    // implausible entry discards the whole list.
    val pcItems = cfg.pcItems.takeIf { it >= 0L }?.let { addr ->
        gbItemPairs(r.readCoreMemory(addr, 102), GEN1_PC_ITEMS)
            ?.takeIf { pairs -> pairs.all { (item, qty) -> item in 1..254 && qty in 1..99 } }
            ?.map { (item, qty) -> Item(item, qty) }
    }

    // Value 1 leads to the wild-foe path and 2 to the trainer-party path; any other value means no
    // battle.
    val battleType = readU8(r.readCoreMemory(cfg.isInBattle, 1), 0)
    val inBattle = battleType == 1 || battleType == 2
    // Slot 0 holds the player's battle mon and slot 1 the enemy's; slots 2 and 3 always stay
    // empty.
    val battleMons = MutableList(4) { EMPTY_BATTLE_MON }
    var enemyParty: List<Mon> = emptyList()
    var foeSpecies: List<Mon> = emptyList()
    var partyPos = -1
    if (inBattle) {
        decodeGen1BattleMon(r.readCoreMemory(cfg.battleMon, GEN1_BATTLE_MON_SIZE), cfg)?.let { battleMons[0] = it }
        val enemyBuf = r.readCoreMemory(cfg.enemyMon, GEN1_BATTLE_MON_SIZE)
        decodeGen1BattleMon(enemyBuf, cfg)?.let { battleMons[1] = it }
        if (battleType == 1) {
            // Ten bytes are the five 16-bit unmodified stats that gen1WildFoe appends.
            foeSpecies = listOfNotNull(gen1WildFoe(enemyBuf, r.readCoreMemory(cfg.enemyUnmodified, 10), cfg))
        }
        if (battleType == 2) {
            val enemyCount = readU8(r.readCoreMemory(cfg.enemyPartyCount, 1), 0).coerceAtMost(6)
            val enemyMonsBuf = r.readCoreMemory(cfg.enemyMons, GEN1_PARTY_MON_SIZE * 6)
            enemyParty = (0 until enemyCount)
                .mapNotNull { decodeGen1PartyMon(enemyMonsBuf, it * GEN1_PARTY_MON_SIZE, cfg) }
            // A position past the decoded enemy party becomes -1.
            partyPos = readU8(r.readCoreMemory(cfg.enemyMonPartyPos, 1), 0)
                .takeIf { it < enemyParty.size } ?: -1
            foeSpecies = enemyParty
        }
    }

    val mapId = readU8(r.readCoreMemory(cfg.curMap, 1), 0)
    // Hours, minutes, seconds and frames, counted in frames.
    val playTime = if (cfg.playTime == 0L) 0L else r.readCoreMemory(cfg.playTime, 5).let {
        ((readU8(it, 0) * 60L + readU8(it, 2)) * 60L + readU8(it, 3)) * 60L + readU8(it, 4)
    }
    // Null outside battle, so callers can tell no battle apart from a wild battle.
    val isTrainer = if (!inBattle) null else battleType == 2
    val playerX = readU8(r.readCoreMemory(cfg.xCoord, 1), 0)
    val playerY = readU8(r.readCoreMemory(cfg.yCoord, 1), 0)
    // Only the screen code is kept; the option index is dropped.
    val battleInput = if (inBattle) readGen1BattleInput(r, cfg).first else 0
    // Three BCD bytes 0x01 0x23 0x45 give 12345.
    val money = bcd(r.readCoreMemory(cfg.money, 3))
    val pokedex = cfg.pokedex
    // Any exception while reading the pokedex becomes null, so one failed section does not abort
    // the snapshot.
    val dexState = pokedex?.gen1?.let { gen1 ->
        runCatching { readGen1PokedexState(r, gen1, pokedex) }.getOrNull()
    }
    val progress = gen1GuideRam(cfg)?.let {
        runCatching { readGen1Progress(r, it) }.getOrNull()
    }
    // Boxes are read only when a box layout exists for this config.
    val layout = gen1BoxLayoutFor(cfg)
    val boxes = layout?.let { readGen1Boxes(r, cfg, it) }
    val trainerCard = Gen1TrainerCard.read(r, cfg)

    // Fields this reader does not fill are passed as false or 0, and mapId fills two positional
    // slots.
    return Telemetry(
        playTime, inBattle, false, 0, mapId, mapId, playerX, playerY, 0,
        party.size, party, battleMons, bagPairs.size, bagPairs,
        battleInputState = battleInput,
        pokedex = dexState,
        progress = progress,
        enemyParty = enemyParty,
        battleFoes = foeSpecies,
        isTrainerBattle = isTrainer,
        enemyActive = partyPos,
        money = money,
        trainerCard = trainerCard,
        pcBoxes = boxes,
        pcItems = pcItems,
    )
}

/** Packed BCD bytes, most significant first. */
fun bcd(b: ByteArray): Long {
    // Each byte adds two decimal digits, high nibble first; 0x99 0x99 gives 9999.
    var value = 0L
    for (x in b) {
        value = value * 100 + ((x.toInt() shr 4) and 0xF) * 10 + (x.toInt() and 0xF)
    }
    return value
}
