/*
 * Reads live game state from emulated DS main RAM for a family of fourth-generation configurations
 * and turns it into the app's Telemetry, with a few write paths alongside. Each reader starts from
 * cfg.saveDataPtr, checks that the pointer lands in main RAM, adds bodyOff and then a per-config
 * offset, so the Gen4Config that gen4ConfigFor picks decides every address. Party and boxed
 * records pass through gen4Crypt and the shuffled block order before decoding, and checksum and
 * sanity checks choose between encrypted and plain bytes. Battle state comes either from a classic
 * pointer chain (Gen4Battle) or from a manager object (Gen4ManagedBattle), and readGen4Telemetry
 * calls the other readers in turn to build one snapshot.
 */
package com.garromex.app.companion.data

/**
 * Key of the badge bank that readGen4Progress returns.
 */
const val GEN4_BADGE_FLAG = 131072
private const val GEN4_BATTLE_DOUBLES = 2L
private const val GEN4_BATTLE_TRAINER = 1L
/**
 * A boxed record is an 8-byte header (personality, flags, checksum) followed by four 32-byte
 * blocks, so the blocks span bytes 8 until 136.
 */
private const val GEN4_BOX_SIZE = 136
/**
 * Value of the command word in readGen4BattleInputAt that means commands are being chosen; any
 * other value reports screen 1.
 */
private const val GEN4_COMMAND_SELECTING = 5L
/**
 * Length of the flag area that follows the variables in readGen4Progress.
 */
private const val GEN4_FLAG_BYTES = 364
/**
 * A party record adds battle stats after the boxed part: bytes 136 until 236, encrypted with the
 * personality.
 */
const val GEN4_MON_SIZE = 236
const val GEN4_MOVE_FLY = 19
/**
 * Offset of the u16 play-time hours in the trainer block; minutes and seconds follow in the next
 * two bytes.
 */
private const val GEN4_PLAY_TIME = 34
const val GEN4_VAR_HOUR = 65536
/**
 * Save pointer used by GEN4_HEARTGOLD_US, GEN4_SOULSILVER_US and GEN4_HEARTFELT_GOLD.
 */
private const val HEARTGOLD_SAVE_DATA_PTR = 35463720L
private const val MAIN_RAM = 0x02000000L            // live-RAM window base
private const val MAIN_RAM_END = 0x02400000L        // end of the main-RAM pointer window
/**
 * Nickname length in 16-bit characters.
 */
private const val NICKNAME_CHARS = 11
/**
 * Compared in readManagedBattleInput with the active panel's handler word to tell which screen is
 * shown.
 */
const val ORIGIN_BAG_FN = 35662165L
const val ORIGIN_COMMANDS_FN = 35660869L
const val ORIGIN_MOVES_FN = 35663693L
const val ORIGIN_PARTY_FN = 35661581L

/**
 * Returns null when the config has no vars/flags offset or when either read comes back short, so
 * callers never see partial progress. Variables are numVars little-endian words, and the flag
 * bytes start right after them. For GEN4_PLATINUM_US (varsFlagsOff 3500, numVars 288) the vars
 * cover 576 bytes from body+3500 and the flags start at body+4076. The hour defaults to the game
 * clock and is passed on as a two-byte bank, so callers can override it.
 */
fun readGen4Progress(r: MemoryReader, cfg: Gen4Config, body: Long, hour: Int = gameNow().hour): SaveProgress? {
    if (cfg.varsFlagsOff < 0) return null
    val vars = r.readCoreMemory(cfg.varsFlagsOff + body, cfg.numVars * 2)
    val flags = r.readCoreMemory(cfg.varsFlagsOff + body + cfg.numVars * 2, GEN4_FLAG_BYTES)
    if (vars.size < cfg.numVars * 2 || flags.size < GEN4_FLAG_BYTES) return null
    val trainer = r.readCoreMemory(body + cfg.trainerOff, 32)
    // Byte 26 of the trainer block is the first badge byte. A second byte comes from
    // kantoBadgesOff only for configs that set it (the HeartGold family uses 31), and is 0
    // otherwise. getOrElse keeps a short trainer read from throwing.
    val badges = byteArrayOf(
        trainer.getOrElse(26) { 0 },
        if (cfg.kantoBadgesOff >= 0) trainer.getOrElse(cfg.kantoBadgesOff) { 0 } else 0,
    )
    return SaveProgress(
        flags,
        vars,
        listOf(SaveBank(GEN4_BADGE_FLAG, 0L, 16) to badges),
        listOf(SaveBank(GEN4_VAR_HOUR, 0L, 1) to byteArrayOf(hour.toByte(), 0)),
    )
}

/**
 * Maps the numeric error code to FlyResult; codes 0 to 3 have fixed results, and anything else,
 * negatives included, becomes NOT_NOW.
 */
fun gen4FlyResult(error: Int): FlyResult = when (error) {
    0 -> FlyResult.OK
    1 -> FlyResult.CANT_FLY_HERE
    2 -> FlyResult.NO_BADGE
    3 -> FlyResult.PARTNER
    else -> FlyResult.NOT_NOW
}

/**
 * spawnId is 1-based, like the indexes from gen4OpenFlySpots, so spawn 1 reads flySpots[0]; spawn
 * 0 and out-of-range ids give null.
 */
fun Gen4Config.flySpotName(spawnId: Int): String? =
    flySpots.getOrNull(spawnId - 1)?.let { placeName(it.nameMap) }

/**
 * Prefers the place id resolved through NdsArt.names. When either lookup fails (no id for the
 * header, or names not loaded), the elvis falls back to the config's mapPlaces string, and the
 * result is null when neither knows the header.
 */
fun Gen4Config.placeName(header: Int): String? =
    mapPlaceIds[header]?.let { NdsArt.names?.place(it) } ?: mapPlaces[header]

/** The player's block on the Pokégear map, from the live avatar on the main matrix or the saved spawn elsewhere. */
fun gen4PokegearBlock(r: (Long, Int) -> ByteArray, cfg: Gen4Config): Pair<Int, Int>? {
    // Configs without a pokegear section have no block map, so the result is null.
    val pokegear = cfg.pokegear ?: return null
    val save = u32(r(cfg.saveDataPtr, 4), 0)
    // The save pointer must lie between MAIN_RAM and 0x023E0000, a narrower range than inMain; any
    // other value means no save is loaded.
    if (save !in MAIN_RAM until 0x023E0000L) return null
    val body = save + cfg.bodyOff
    val header = u32(r(cfg.locationOff + body, 4), 0).toInt()
    // On main-matrix headers the live avatar position is used. The chain runs field system, player
    // avatar, map object, and any link outside main RAM returns null.
    if (header in pokegear.mainMatrixHeaders) {
        val fieldSystem = u32(r(pokegear.fieldSystemPtr, 4), 0)
        if (!inMain(fieldSystem)) return null
        val avatar = u32(r(fieldSystem + pokegear.offPlayerAvatar, 4), 0)
        val mapObject = if (inMain(avatar)) u32(r(avatar + pokegear.offAvatarMapObject, 4), 0) else 0L
        if (!inMain(mapObject)) return null
        // One read covers X through Z. Both are in units of 1/32 block, so X 100 and Z 70 give
        // block (3, 2).
        val pos = r(mapObject + pokegear.offObjectX, pokegear.offObjectZ + 4 - pokegear.offObjectX)
        return (u32(pos, 0).toInt() / 32) to (u32(pos, pokegear.offObjectZ - pokegear.offObjectX).toInt() / 32)
    }
    // Other headers use a fixed block from worldMap when one is listed. Only unlisted headers fall
    // back to the saved special spawn, whose X and Z sit at bytes 8 and 12 of a 20-byte record.
    pokegear.worldMap[header]?.let { return it }
    val spawn = r(body + cfg.locationOff + pokegear.offSpecialSpawn, 20)
    return (u32(spawn, 8).toInt() / 32) to (u32(spawn, 12).toInt() / 32)
}

/** 1-based indexes of the fly spots whose flag is set and that lie in the player's current region. */
fun gen4OpenFlySpots(r: (Long, Int) -> ByteArray, cfg: Gen4Config): List<Int> {
    // A negative flagsOff marks configs that have no fly flags.
    if (cfg.flagsOff < 0) return emptyList()
    val save = u32(r(cfg.saveDataPtr, 4), 0)
    if (save !in MAIN_RAM until 0x023E0000L) return emptyList()
    // Fly spot flags are bit-indexed in this 512-byte area: flag 10 tests bit 2 of byte 1.
    val flags = r(save + cfg.bodyOff + cfg.flagsOff, 512)
    // region is null when the player's block can't be read, and a null region turns the region
    // filter off.
    val region = gen4PokegearBlock(r, cfg)?.let { (x, y) -> pokegearRegion(x, y) }
    // A spot passes when its flag is non-negative and set, and when one of these holds: the spot
    // or the player is in shared region 2, the region is unknown, or both regions match. The
    // result keeps the 1-based index that flySpotName expects.
    return cfg.flySpots.withIndex()
        .filter { (_, spot) ->
            spot.flag >= 0 && ((u8(flags, spot.flag / 8) shr (spot.flag % 8)) and 1) != 0 &&
                (spot.region == 2 || region == null || region == 2 || spot.region == region)
        }
        .map { it.index + 1 }
}

/**
 * The first argument is saveDataPtr, and the town map's first argument repeats the battle's
 * fieldSystemPtr. readGen4TownMap reads the grid as a 30-by-30 table with one u16 per block.
 */
val GEN4_PLATINUM_US: Gen4Config = Gen4Config(
    35391380L,
    trainerOff = 104,
    partyOff = 152,
    bagOff = 1584,
    locationOff = 4736,
    repelStepsOff = 32883,
    pokedexOff = 4904,
    nationalDexOff = 795,
    pokedexTables = POKEDEX_PLATINUM,
    mapPlaces = mapPlacesPlatinum,
    mapPlaceIds = mapPlaceIdsPlatinum,
    itemPockets = itemPocketsPlatinum,
    flySpots = flySpotsPlatinum,
    battle = Gen4Battle(35391452L, 34513752L, offBattleInput = 412),
    townMap = Gen4TownMap(
        35391452L,
        mainMatrixHeaders = mainMatrixHeadersPlatinum,
        headerPlaces = mapPlaceIdsPlatinum,
        grid = hexBytes("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF4A004A000E00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF3F00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF4A004A000E00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF5400FFFFFFFFFFFFFFFF5500FFFFFFFF3C00FFFFFFFF4F00FFFFFFFFFFFFFFFF2000FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2A00FFFFFFFFFFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2000FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2A00FFFFFFFFFFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2000FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF280052002900290029002B00FFFFFFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2000FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2800FFFFFFFFFFFFFFFF2B00FFFFFFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF1F001F001F00FFFFFFFFFFFFFFFFFFFFFFFFFFFF2800FFFFFFFFFFFFFFFF2B00FFFFFFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF510051002D002D002D002C002C00FFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF5300FFFFFFFF5500FFFFFFFFFFFFFFFF4500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2700FFFFFFFFFFFFFFFFFFFFFFFFFFFF300030001400090009001A00FFFF1A000500190019001900FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF27002700FFFFFFFFFFFFFFFFFFFFFFFFFFFF30003000FFFF0900FFFFFFFFFFFFFFFFFFFFFFFFFFFF1900FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF0F002700FFFFFFFFFFFFFFFFFFFFFFFFFFFF31001400FFFFFFFF1500FFFFFFFFFFFFFFFFFFFFFFFFFFFF19001E001E001E000C000C00FFFFFFFFFFFF0F00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF03001400FFFFFFFF1500FFFFFFFFFFFFFFFFFFFFFFFFFFFF1900FFFFFFFFFFFF0C000C00FFFFFFFFFFFF2600FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF030014002F00FFFF1500FFFFFFFFFFFFFFFFFFFFFFFFFFFF04000400FFFFFFFFFFFF1D00FFFFFFFFFFFF2600FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF1300FFFFFFFFFFFF1500FFFFFFFFFFFFFFFF0A000A00FFFF1800FFFFFFFFFFFFFFFF1D004B004B00FFFF2600FFFFFFFFFFFFFFFF0700FFFFFFFFFFFF1300FFFFFFFFFFFF16001600FFFF170017000A000A0018001800FFFFFFFFFFFFFFFF1D004B004B00FFFF2600FFFFFFFFFFFFFFFF070021002100060006001200120008000800FFFFFFFFFFFFFFFF1B00FFFFFFFFFFFFFFFFFFFFFFFF49004900FFFFFFFFFFFF0D000D00FFFFFFFFFFFFFFFFFFFFFFFF06000600FFFFFFFFFFFF0800FFFFFFFFFFFFFFFF1B00FFFFFFFFFFFFFFFFFFFFFFFF490049002500250025000D000D00FFFFFFFFFFFF48004800FFFFFFFF1100FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF1B00FFFFFFFFFFFF0B000B001C001C001C00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF48004800100010000200FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF1B001B001B001B000B000B001C001C001C00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF0100FFFF2200FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF23002300240024002400FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"),
    ),
    varsFlagsOff = 3500,
    numVars = 288,
)

/**
 * Differs from the US config only in the save pointer, the field system pointer (shared by battle
 * and town map) and the battle template; every offset and table is inherited through copy. The !!
 * relies on GEN4_PLATINUM_US setting both battle and townMap, which it does.
 */
val GEN4_PLATINUM_FR: Gen4Config = GEN4_PLATINUM_US.copy(
    saveDataPtr = 35391860L,
    battle = GEN4_PLATINUM_US.battle!!.copy(fieldSystemPtr = 35391932L, battleTemplate = 34513888L),
    townMap = GEN4_PLATINUM_US.townMap!!.copy(fieldSystemPtr = 35391932L),
)

/**
 * Built from positional arguments, with the Platinum item pocket table.
 */
val GEN4_DIAMOND_US: Gen4Config = Gen4Config(
    35412424L, 532, 100, 144, 1572, 4664, null,
    mapPlaces = mapPlacesDiamond,
    mapPlaceIds = mapPlaceIdsDiamond,
    itemPockets = itemPocketsPlatinum,
)

/**
 * Reuses the Diamond object itself, so both codes resolve to the same instance.
 */
val GEN4_PEARL_US: Gen4Config = GEN4_DIAMOND_US

/**
 * Same layout and addresses as GEN4_PLATINUM_US; only the Pokédex tables differ.
 */
val GEN4_RENEGADE_PLATINUM: Gen4Config = GEN4_PLATINUM_US.copy(pokedexTables = POKEDEX_RENEGADE)

/**
 * Builds one HeartGold-family config from its three per-build addresses. The field system pointer
 * feeds both the battle reader and the Pokégear reader, so the two follow the same structure.
 * Every other offset and table is shared, and the variants below change it with copy.
 */
fun gen4HeartGoldFamily(
    saveDataPtr: Long,
    fieldSystemPtr: Long = 35471704L,
    battleTemplate: Long = 34579588L,
): Gen4Config = Gen4Config(
    saveDataPtr, 16, 100, 144, 1604, 4660, 26889,
    intArrayOf(165, 50, 101, 12, 40, 64, 24, 30),
    intArrayOf(0, 4, 2, 6, 5, 3, 1, 7),
    4792, 823,
    mapPlaces = mapPlacesHeartGold,
    mapPlaceIds = mapPlaceIdsHeartGold,
    pokedexTables = POKEDEX_HEARTGOLD,
    itemPockets = itemPocketsHeartGold,
    flySpots = flySpotsHeartGold,
    battle = Gen4Battle(fieldSystemPtr, battleTemplate, offBattleInput = 412),
    pokegear = Gen4Pokegear(
        fieldSystemPtr,
        mainMatrixHeaders = mainMatrixHeadersHeartGold,
        worldMap = worldMapHeartGold,
    ),
    flagsOff = 4292,
    pokegearWordOff = 47844,
    varsFlagsOff = 3556,
    numVars = 368,
    kantoBadgesOff = 31,
)

/**
 * The US builds of both games are made from identical arguments.
 */
val GEN4_HEARTGOLD_US: Gen4Config = gen4HeartGoldFamily(HEARTGOLD_SAVE_DATA_PTR)
val GEN4_SOULSILVER_US: Gen4Config = gen4HeartGoldFamily(HEARTGOLD_SAVE_DATA_PTR)
/**
 * The DE builds of both games use the same three addresses, and the FR builds below do the same.
 */
val GEN4_HEARTGOLD_DE: Gen4Config = gen4HeartGoldFamily(35463688L, 35471672L, 34579512L)

/**
 * Uses the managed battle path. With battle null, readGen4Telemetry skips readGen4Battle and reads
 * managedBattle instead, and gen4ConfigFor picks this config for the HEARTGOLD kind whenever
 * originHeartGold is set. formSpecies remaps species by form when OriginHeartGold.data is loaded
 * and keeps the species otherwise.
 */
val GEN4_ORIGIN_HEARTGOLD: Gen4Config = gen4HeartGoldFamily(35459508L, 35467764L).copy(
    locationOff = 4900,
    repelStepsOff = 27309,
    pocketSizes = intArrayOf(165, 50, 151, 12, 40, 64, 24, 30),
    pokedexOff = 5032,
    nationalDexOff = 871,
    dexFlagBytes = 200,
    pokedexTables = POKEDEX_ORIGIN,
    battle = null,
    managedBattle = Gen4ManagedBattle(35467764L, 34566328L, 36002732L),
    flagsOff = 4492,
    pokegearWordOff = 48264,
    varsFlagsOff = 3756,
    maxSpecies = 1440,
    formSpecies = { species, form -> OriginHeartGold.data?.formSpecies(species, form) ?: species },
)

/**
 * Keeps the US addresses but moves the save offsets and widens the pockets and the species range.
 */
val GEN4_HEARTFELT_GOLD: Gen4Config = gen4HeartGoldFamily(HEARTGOLD_SAVE_DATA_PTR).copy(
    locationOff = 5156,
    repelStepsOff = 29313,
    pocketSizes = intArrayOf(245, 92, 101, 12, 40, 64, 26, 30),
    pokedexOff = 5288,
    nationalDexOff = 823,
    dexWide = true,
    dexFlagBytes = 192,
    dexFormsOff = 1024,
    pokedexTables = POKEDEX_HEARTFELT,
    flagsOff = 4788,
    pokegearWordOff = 50268,
    varsFlagsOff = 4052,
    maxSpecies = 1534,
)

val GEN4_SOULSILVER_DE: Gen4Config = gen4HeartGoldFamily(35463688L, 35471672L, 34579512L)
val GEN4_HEARTGOLD_FR: Gen4Config = gen4HeartGoldFamily(35463752L, 35471736L, 34579560L)
val GEN4_SOULSILVER_FR: Gen4Config = gen4HeartGoldFamily(35463752L, 35471736L, 34579560L)

/**
 * Returned for empty or invalid battle slots, so the battle list always holds four entries.
 */
private val EMPTY_BATTLE_MON = BattleMon(0, 0, 0, 0, 0, 0, 0L, IntArray(4), IntArray(4))

/** Block order of a boxed record, indexed by ((personality >> 13) & 31) % 24. */
private val GEN4_BLOCK_ORDERS = arrayOf(
    "ABCD", "ABDC", "ACBD", "ACDB", "ADBC", "ADCB", "BACD", "BADC", "BCAD", "BCDA",
    "BDAC", "BDCA", "CABD", "CADB", "CBAD", "CBDA", "CDAB", "CDBA", "DABC", "DACB", "DBAC", "DBCA", "DCAB",
    "DCBA",
)

/**
 * True only for a DS game that none of the four variant flags marks.
 */
val retailDsGame: Boolean
    get() = activeGame.isDsGame() && !originHeartGold && !renegadePlatinum && !black2Redux && !boundlessBlack2

/**
 * For PLATINUM, renegadePlatinum wins over the code, and the codes CPUF, CPUE, ADAE and APAE are
 * matched directly. HEARTGOLD checks originHeartGold before heartfeltGold, and SOULSILVER has no
 * variant flags. Unmatched codes try DsPorts and then fall back to the kind's US config; a null or
 * other kind gives null.
 */
fun gen4ConfigFor(kind: GameKind?, code: String = romGameCode): Gen4Config? = when (kind) {
    GameKind.PLATINUM -> when {
        renegadePlatinum -> GEN4_RENEGADE_PLATINUM
        code == "CPUF" -> GEN4_PLATINUM_FR
        code == "CPUE" -> GEN4_PLATINUM_US
        code == "ADAE" -> GEN4_DIAMOND_US
        code == "APAE" -> GEN4_PEARL_US
        else -> DsPorts.byCode(code)?.let { DsPorts.gen4Config(it) } ?: GEN4_PLATINUM_US
    }
    GameKind.HEARTGOLD -> when {
        originHeartGold -> GEN4_ORIGIN_HEARTGOLD
        heartfeltGold -> GEN4_HEARTFELT_GOLD
        code == "IPKD" -> GEN4_HEARTGOLD_DE
        code == "IPKF" -> GEN4_HEARTGOLD_FR
        else -> DsPorts.byCode(code)?.let { DsPorts.gen4Config(it) } ?: GEN4_HEARTGOLD_US
    }
    GameKind.SOULSILVER -> when (code) {
        "IPGD" -> GEN4_SOULSILVER_DE
        "IPGF" -> GEN4_SOULSILVER_FR
        else -> DsPorts.byCode(code)?.let { DsPorts.gen4Config(it) } ?: GEN4_SOULSILVER_US
    }
    else -> null
}

/**
 * The u16 and u32 reads in this file go through these little-endian helpers.
 */
private fun u16(b: ByteArray, o: Int): Int = u16le(b, o)

private fun u32(b: ByteArray, o: Int): Long = u32le(b, o)

/** XORs 16-bit words with the game's linear congruential stream; the same call encrypts and decrypts. */
private fun gen4Crypt(raw: ByteArray, off: Int, len: Int, seed: Long): ByteArray {
    // The output has len bytes and the loop steps by words, so len is even in every call: 128 for
    // blocks, the remaining record length for stats.
    val out = ByteArray(len)
    // The state is kept to 32 bits after each step, and the key word is its upper 16 bits. With
    // seed 0 the first state is 24691, whose upper half is 0, so the first word passes through
    // unchanged.
    var state = seed and 0xffffffffL
    for (i in 0 until len step 2) {
        state = (state * 1103515245L + 24691L) and 0xffffffffL
        val word = (u16(raw, off + i) xor (state ushr 16).toInt()) and 0xffff
        // Each word is written back low byte first, so it reads back the same way through u16.
        out[i] = word.toByte()
        out[i + 1] = (word shr 8).toByte()
    }
    return out
}

/**
 * Decodes one party record. Both the block data and the battle stats are tried decrypted first and
 * then as plain bytes, taking whichever passes its checks; records longer than [GEN4_MON_SIZE] use
 * the Gen-V text and status encodings.
 */
fun decodeGen4PartyMon(
    raw: ByteArray,
    off: Int,
    maxSpecies: Int = 493,
    size: Int = GEN4_MON_SIZE,
    formSpecies: ((Int, Int) -> Int)? = null,
    nicknameTransform: (String) -> String = { it },
): Mon? {
    // Returns null for a negative offset or when the record would run past the end of raw.
    if (off < 0) return null
    val end = off + size
    if (end > raw.size) return null
    val personality = u32(raw, off)
    // Flag bit 1 (value 2) marks the blocks as stored plain, and bit 0 marks the stats as plain.
    // When a bit is clear, the decoder still falls back to the plain bytes if decryption fails its
    // check.
    val flags = u16(raw, off + 4)
    val checksum = u16(raw, off + 6)

    // Checksum rule: the 64 little-endian words of the 128 block bytes, summed and truncated to 16
    // bits, must equal the header checksum.
    fun sums(data: ByteArray): Boolean {
        var sum = 0
        for (i in 0 until 128 step 2) sum += u16(data, i)
        return (sum and 0xffff) == checksum
    }

    val blockStart = off + 8
    val plainBlocks = raw.copyOfRange(blockStart, off + GEN4_BOX_SIZE)
    val blocks = if (flags and 2 != 0) {
        plainBlocks.takeIf { sums(it) }
    } else {
        // Blocks are encrypted with the checksum as seed. The decrypted copy is tried first and
        // the plain copy only if that fails; if neither sums, the record is rejected.
        gen4Crypt(raw, blockStart, 128, checksum.toLong()).takeIf { sums(it) } ?: plainBlocks.takeIf { sums(it) }
    } ?: return null

    // Bits 13 to 17 of the personality pick the order, reduced modulo 24, so values 24 to 31 reuse
    // the first eight orders. Personality 0xA000 gives 5, which is order ADCB: block A sits at
    // byte 0 and block B at byte 96.
    val order = GEN4_BLOCK_ORDERS[((personality ushr 13 and 0x1fL) % 24).toInt()]
    fun block(letter: Char): Int = order.indexOf(letter) * 32
    val a = block('A')
    val b = block('B')
    var species = u16(blocks, a)
    // Species 0 is an empty slot; a species above maxSpecies is rejected.
    if (species == 0 || species > maxSpecies) return null
    val ivWord = u32(blocks, b + 16)
    // The form byte holds the form number in its upper five bits (passed to formSpecies) and the
    // gender bits 1 and 2.
    val formByte = u8(blocks, b + 24)
    val c = block('C')
    // Longer records keep nicknames in Gen5Text encoding and stop at 0 or 0xffff; standard records
    // use Gen4Text.
    val nickname = if (size != GEN4_MON_SIZE) {
        buildString {
            for (i in 0 until NICKNAME_CHARS) {
                val ch = u16(blocks, c + i * 2)
                if (ch == 0 || ch == 0xffff) break
                append(Gen5Text.char_(ch))
            }
        }
    } else {
        Gen4Text.name(blocks, c, NICKNAME_CHARS)
    }
    val gen5 = size != GEN4_MON_SIZE

    // Stats are accepted only when the level at byte 4 is 1 to 100, max HP at byte 8 is 1 to 999,
    // current HP at byte 6 does not exceed it, and the status word passes dsStatusValid for the
    // record's generation.
    fun sane(data: ByteArray): Boolean {
        val level = u8(data, 4)
        if (level !in 1..100) return false
        val maxHp = u16(data, 8)
        return maxHp in 1 until 1000 && u16(data, 6) <= u16(data, 8) && dsStatusValid(u32(data, 0), gen5)
    }

    val statsStart = off + GEN4_BOX_SIZE
    val plainStats = raw.copyOfRange(statsStart, end)
    val stats = if (flags and 1 != 0) {
        plainStats.takeIf { sane(it) }
    } else {
        // The stats use the personality as seed, not the checksum.
        gen4Crypt(raw, statsStart, size - GEN4_BOX_SIZE, personality).takeIf { sane(it) }
            ?: plainStats.takeIf { sane(it) }
    } ?: return null

    // formSpecies runs only after both checks pass, so the maxSpecies check above applies to the
    // raw species.
    if (formSpecies != null) species = formSpecies(species, formByte ushr 3)
    val level = u8(stats, 4)
    val hp = u16(stats, 6)
    val maxHp = u16(stats, 8)
    // Gen-V status codes are turned into Gen-IV bits, so Mon.status always has one encoding.
    val status = if (gen5) gen5StatusBits(u32(stats, 0)) else u32(stats, 0)
    val moves = IntArray(4) { u16(blocks, b + it * 2) }
    val pp = IntArray(4) { u8(blocks, b + 8 + it) }
    // Bit 2 of the form byte gives 3 and takes precedence over bit 1, which gives 2; with neither
    // bit set the value is 1.
    val gender = when {
        formByte and 4 != 0 -> 3
        formByte and 2 != 0 -> 2
        else -> 1
    }
    val exp = u32(blocks, a + 8)
    // Bit 30 of the IV word is the egg flag. Eggs are never shiny and get no MonStats.
    val eggBit = ivWord ushr 30 and 1L
    val egg = eggBit != 0L
    // The word at block A + 4 goes to gen45Shiny together with the personality.
    val shiny = eggBit == 0L && gen45Shiny(personality, u32(blocks, a + 4))
    val item = u16(blocks, a + 2)
    val nick = nicknameTransform(nickname).takeIf { it.isNotBlank() }
    // Six 5-bit IVs packed from bit 0 upward: IV n is bits 5n to 5n+4.
    val ivs = List(6) { (ivWord shr it * 5 and 0x1fL).toInt() }
    val evs = List(6) { u8(blocks, a + 16 + it) }
    // Longer records may store a nature at block B + 25. Values of 25 or more fall back to
    // personality mod 25, which standard records always use (personality 100 gives 0).
    val nature = if (size != GEN4_MON_SIZE) {
        u8(blocks, b + 25).takeIf { it < 25 } ?: (personality % 25).toInt()
    } else {
        (personality % 25).toInt()
    }
    // Six stats starting at byte 8 of the stats area, max HP first.
    val battleStats = List(6) { u16(stats, it * 2 + 8) }
    val monStats = MonStats(ivs, evs, nature, battleStats).takeIf { eggBit == 0L }
    return Mon(species, level, hp, maxHp, status, moves, pp, gender, exp, personality, monStats, egg, item, nick, shiny)
}

/**
 * Reads a boxed record without decoding text or stats, and returns null on a failed check or an
 * empty slot. The fields are the personality, the species, the word at block A + 4 (the one
 * gen45Shiny takes) and the egg bit.
 */
fun gen4RecordFacts(record: ByteArray): Gen4RecordFacts? {
    val blocks = gen4Blocks(record) ?: return null
    val a = blocks.second.indexOf('A') * 32
    val b = blocks.second.indexOf('B') * 32
    val species = u16(blocks.first, a)
    if (species == 0) return null
    return Gen4RecordFacts(
        u32(record, 0),
        species,
        u32(blocks.first, a + 4),
        (u32(blocks.first, b + 16) ushr 30 and 1L) != 0L,
    )
}

/** Decrypted, checksum-verified block data of a boxed record plus its block order. */
private fun gen4Blocks(record: ByteArray): Pair<ByteArray, String>? {
    // Accepts only records whose flag word is zero, and always decrypts; decodeGen4PartyMon, by
    // contrast, also tries plain bytes.
    if (record.size < GEN4_BOX_SIZE || u16(record, 4) != 0) return null
    val personality = u32(record, 0)
    val checksum = u16(record, 6)
    val blocks = gen4Crypt(record, 8, 128, checksum.toLong())
    var sum = 0
    for (i in 0 until 128 step 2) sum += u16(blocks, i)
    if ((sum and 0xffff) != checksum) return null
    return blocks to GEN4_BLOCK_ORDERS[((personality ushr 13 and 0x1fL) % 24).toInt()]
}

/** Re-encodes a boxed record under a new personality: blocks are reshuffled and both parts re-encrypted. */
fun gen4WithPersonality(record: ByteArray, newPersonality: Long): ByteArray? {
    // The checksum stays valid after reshuffling, because it is a sum over the same 64 words and
    // their order does not change the sum.
    val (blocks, order) = gen4Blocks(record) ?: return null
    val personality = u32(record, 0)
    val newOrder = GEN4_BLOCK_ORDERS[((newPersonality ushr 13 and 0x1fL) % 24).toInt()]
    val reordered = ByteArray(128)
    for (i in newOrder.indices) {
        val letter = newOrder[i]
        blocks.copyInto(reordered, i * 32, order.indexOf(letter) * 32, order.indexOf(letter) * 32 + 32)
    }
    // The stats are decrypted under the old personality and re-encrypted under the new one; for a
    // record of exactly GEN4_BOX_SIZE this part is empty.
    val stats = gen4Crypt(record, GEN4_BOX_SIZE, record.size - GEN4_BOX_SIZE, personality)
    val out = record.copyOf()
    // Writes the new personality little-endian into bytes 0 to 3.
    for (i in 0 until 4) out[i] = (newPersonality ushr i * 8).toInt().toByte()
    // The blocks are encrypted with the unchanged checksum from bytes 6 and 7 and put back at byte
    // 8.
    gen4Crypt(reordered, 0, 128, u16(record, 6).toLong()).copyInto(out, 8)
    gen4Crypt(stats, 0, stats.size, newPersonality).copyInto(out, GEN4_BOX_SIZE)
    return out
}

/**
 * Decodes one battler at offset o of the context's array. A species outside 1..maxSpecies gives
 * EMPTY_BATTLE_MON instead of null, so slot positions stay fixed, and current HP is clamped at 0.
 */
private fun decodeGen4BattleMon(b: ByteArray, o: Int, maxSpecies: Int): BattleMon {
    val species = u16(b, o)
    if (species !in 1..maxSpecies) return EMPTY_BATTLE_MON
    return BattleMon(
        species,
        u8(b, o + 52),
        u8(b, o + 36),
        u8(b, o + 37),
        u32(b, o + 76).toInt().coerceAtLeast(0),
        u32(b, o + 80).toInt(),
        u32(b, o + 108),
        IntArray(4) { u16(b, o + 12 + it * 2) },
        IntArray(4) { u8(b, o + 44 + it) },
        u8(b, o + 39),
        u16(b, o + 120),
        IntArray(5) { u16(b, o + 2 + it * 2) },
        IntArray(7) { u8(b, o + 25 + it) },
    )
}

/**
 * Returns only the screen part of readGen4BattleInputAt.
 */
fun readGen4BattleInput(r: MemoryReader, b: Gen4Battle): Int = readGen4BattleInputAt(r, b).second

/** The command slot being chosen and the input screen shown (1 idle, 2 commands, 3 moves, 4 bag, 5 party). */
fun readGen4BattleInputAt(r: MemoryReader, b: Gen4Battle): Pair<Int, Int> {
    // Configs with offBattleInput 0 report no input, and so does any break in the battle pointer
    // chain.
    if (b.offBattleInput == 0) return 0 to 0
    val system = gen4BattleSystem(r, b) ?: return 0 to 0
    val ctx = u32(r.readCoreMemory(b.offBattleCtx + system, 4), 0)
    if (!inMain(ctx)) return 0 to 0
    val commands = r.readCoreMemory(ctx, b.offCommand + 4)
    // Outside command selection, the slot is 0 and the screen is 1.
    if (u32(commands, b.offCommand) != GEN4_COMMAND_SELECTING) return 0 to 1
    val input = u32(r.readCoreMemory(system + b.offBattleInput, 4), 0)
    // The command and move screens count as shown only while the input object's panel pointer is
    // set; otherwise they report 1.
    val panelShown = inMain(input) && inMain(u32(r.readCoreMemory(input + b.offPanelShown, 4), 0))
    val first = u8(commands, 0)
    // Commands are kept per battler at bytes 0 and 2. When byte 0 holds no command from 1 to 10
    // but byte 2 does, the second battler is choosing: byte 0 = 0 and byte 2 = 3 with the panel
    // shown give (2, 3).
    val slot = if (first !in 1 until 11 && u8(commands, 2) in 1 until 11) 2 else 0
    val screen = when (u8(commands, slot)) {
        1, 2 -> if (panelShown) 2 else 1
        3, 4 -> if (panelShown) 3 else 1
        7, 8 -> 4
        9, 10 -> 5
        else -> 1
    }
    return slot to screen
}

/**
 * Returns 0 when there is no manager and 1 while the UI or panel is not ready. Otherwise it
 * returns 2 to 5 by matching the panel's handler word against the ORIGIN_*_FN addresses.
 */
fun readManagedBattleInput(r: MemoryReader, b: Gen4ManagedBattle): Int {
    val manager = u32(r.readCoreMemory(b.managerPtr, 4), 0)
    if (!inMain(manager)) return 0
    // One 8-byte read covers both pointers, so offBattleUi must lie 0 or 4 bytes after offPanels.
    val ptrs = r.readCoreMemory(manager + b.offPanels, 8)
    val panel = u32(ptrs, 0)
    val ui = u32(ptrs, b.offBattleUi - b.offPanels)
    if (!inMain(ui) || !inMain(panel)) return 1
    if (u32(r.readCoreMemory(ui + b.offUiHandler, 4), 0) == 0L) return 1
    return when (u32(r.readCoreMemory(panel + b.offPanelFn, 4), 0)) {
        ORIGIN_COMMANDS_FN -> 2
        ORIGIN_MOVES_FN -> 3
        ORIGIN_BAG_FN -> 4
        ORIGIN_PARTY_FN -> 5
        else -> 1
    }
}

/** Position of the mon with [personality] in the battle party order, if it is not the lead; singles only. */
fun gen4SwitchSlot(r: MemoryReader, b: Gen4Battle, personality: Long): Int? {
    // One read from offBattleType through offParties + 16 gives the type, the context and the
    // parties from the same snapshot.
    val system = gen4BattleSystem(r, b) ?: return null
    val block = r.readCoreMemory(system + b.offBattleType, b.offParties + 16 - b.offBattleType)
    if (u32(block, 0) and GEN4_BATTLE_DOUBLES != 0L) return null
    val ctx = u32(block, b.offBattleCtx - b.offBattleType)
    val party = u32(block, b.offParties - b.offBattleType)
    if (!inMain(ctx) || !inMain(party)) return null
    // The party header holds the count at byte 4 and the records from byte 8; the count is clamped
    // to 0..6.
    val count = u32(r.readCoreMemory(4 + party, 4), 0).toInt().coerceIn(0, 6)
    val mons = r.readCoreMemory(party + 8, 6 * GEN4_MON_SIZE)
    val index = (0 until count).firstOrNull { u32(mons, it * GEN4_MON_SIZE) == personality } ?: return null
    val order = r.readCoreMemory(ctx + b.offPartyOrder, 6)
    // order[p] is the party index at battle position p. With order 2, 0, 1 and the mon at index 0,
    // the result is 1; position 0 (the lead) and a missing entry both give null.
    return (0 until 6).firstOrNull { order[it].toInt() == index }?.takeIf { it > 0 }
}

/**
 * Follows the field system, then its first word (the process), then the child at offChild. The
 * child counts as the battle only when its first word equals the word stored at battleTemplate;
 * the battle's app data pointer is then returned.
 */
private fun gen4BattleSystem(r: MemoryReader, b: Gen4Battle): Long? {
    val fieldSystem = u32(r.readCoreMemory(b.fieldSystemPtr, 4), 0)
    if (!inMain(fieldSystem)) return null
    val process = u32(r.readCoreMemory(fieldSystem, 4), 0)
    if (!inMain(process)) return null
    val child = u32(r.readCoreMemory(process + b.offChild, 4), 0)
    if (!inMain(child)) return null
    if (u32(r.readCoreMemory(child, 4), 0) != u32(r.readCoreMemory(b.battleTemplate, 4), 0)) return null
    if (gen4BattleEvolving(r, child)) return null
    return u32(r.readCoreMemory(child + b.offAppData, 4), 0).takeIf { inMain(it) }
}

/**
 * A state word of 13 or 14 at child + 20 makes both battle readers report no battle.
 */
private fun gen4BattleEvolving(r: MemoryReader, child: Long): Boolean {
    val state = u32(r.readCoreMemory(child + 20, 4), 0)
    return state == 13L || state == 14L
}

/**
 * The four battlers sit one after another at offBattleMons, battleMonSize bytes each, with each
 * personality at byte 104 of its entry.
 */
private fun readGen4Battle(r: MemoryReader, b: Gen4Battle, maxSpecies: Int): Gen4BattleRead? {
    val system = gen4BattleSystem(r, b) ?: return null
    val block = r.readCoreMemory(system + b.offBattleType, b.offParties + 16 - b.offBattleType)
    val battleType = u32(block, 0)
    val ctx = u32(block, b.offBattleCtx - b.offBattleType)
    if (!inMain(ctx)) return null
    val monBytes = r.readCoreMemory(ctx + b.offBattleMons, b.battleMonSize * 4)
    val mons = List(4) { decodeGen4BattleMon(monBytes, b.battleMonSize * it, maxSpecies) }
    val personalities = List(4) { u32(monBytes, b.battleMonSize * it + 104) }
    // The foe party pointer is the second party pointer, at offParties + 4.
    val foeParty = u32(block, b.offParties + 4 - b.offBattleType)
    val foes = if (inMain(foeParty)) {
        // Foe records are decoded like the player's party, and slots that fail their checks are
        // dropped, so the foe list can be shorter than count.
        val count = u32(r.readCoreMemory(4 + foeParty, 4), 0).toInt().coerceIn(0, 6)
        val partyBytes = r.readCoreMemory(foeParty + 8, 6 * GEN4_MON_SIZE)
        (0 until count).mapNotNull { decodeGen4PartyMon(partyBytes, it * GEN4_MON_SIZE, maxSpecies) }
    } else {
        emptyList()
    }
    return Gen4BattleRead(
        mons,
        personalities,
        foes,
        battleType and GEN4_BATTLE_TRAINER != 0L,
        battleType and GEN4_BATTLE_DOUBLES != 0L,
    )
}

/**
 * Uses the same process check as gen4BattleSystem, but reads the child at a fixed offset 4 and
 * takes all battle data from the manager at managerPtr.
 */
fun readManagedBattle(r: MemoryReader, b: Gen4ManagedBattle, cfg: Gen4Config): Gen4BattleRead? {
    val fieldSystem = u32(r.readCoreMemory(b.fieldSystemPtr, 4), 0)
    if (!inMain(fieldSystem)) return null
    val process = u32(r.readCoreMemory(fieldSystem, 4), 0)
    val child = u32(r.readCoreMemory(process + 4, 4), 0)
    if (!inMain(child) || u32(r.readCoreMemory(child, 4), 0) != u32(r.readCoreMemory(b.battleTemplate, 4), 0)) {
        return null
    }
    if (gen4BattleEvolving(r, child)) return null
    val manager = u32(r.readCoreMemory(b.managerPtr, 4), 0)
    if (!inMain(manager)) return null
    // One read of the manager, up to offParties + 8, holds the setup, active-slot and object
    // pointers, the foe count and both party pointers.
    val state = r.readCoreMemory(manager, b.offParties + 8)
    val setup = u32(state, b.offSetup)
    val battleType = if (inMain(setup)) u32(r.readCoreMemory(setup, 4), 0) else 0L
    val active = u32(state, b.offActive)
    // Without an active-slot pointer, the default is lead 0 and byte 255, which means no partner.
    val activeSlots = if (inMain(active)) r.readCoreMemory(active, 2) else byteArrayOf(0, -1)
    val doubles = battleType and GEN4_BATTLE_DOUBLES != 0L
    val leadSlot = u8(activeSlots, 0)
    // A partner byte of 255 means none. In doubles the partner falls back to whichever of slots 0
    // and 1 the lead is not, so lead 0 gives partner 1 and lead 3 gives 0.
    val partnerSlot = u8(activeSlots, 1).takeIf { it != 255 }
        ?: if (doubles) (if (leadSlot == 0) 1 else 0) else null
    val foeCount = u8(state, b.offFoeCount).coerceIn(0, 6)

    // Reads the battle object for one party slot, returning null for a slot outside 0..5, a
    // pointer outside main RAM, or a species of 0 or above cfg.maxSpecies. Status and personality
    // come from the party record the object points to, and are 0 when that record is missing or
    // fails to decode.
    fun obj(base: Int, slot: Int): Pair<BattleMon, Long>? {
        if (slot !in 0 until 6) return null
        val addr = u32(state, base + slot * 4)
        if (!inMain(addr)) return null
        val bytes = r.readCoreMemory(addr, b.objSize)
        val species = u16(bytes, b.objSpecies)
        if (species == 0 || species > cfg.maxSpecies) return null
        val recordPtr = u32(bytes, b.objRecord)
        val mon = if (inMain(recordPtr)) {
            decodeGen4PartyMon(
                r.readCoreMemory(recordPtr, GEN4_MON_SIZE), 0, cfg.maxSpecies, formSpecies = cfg.formSpecies,
            )
        } else {
            null
        }
        val stats = IntArray(5) { u16(bytes, b.objStats + it * 2) }
        val stages = IntArray(7) { u8(bytes, b.objStages + it) }
        return BattleMon(
            species,
            u8(bytes, b.objLevel),
            u8(bytes, b.objTypes),
            u8(bytes, b.objTypes + 1),
            u16(bytes, b.objHp),
            u16(bytes, b.objMaxHp),
            mon?.status ?: 0L,
            IntArray(4) { u16(bytes, b.objMoves + b.objMoveStride * it + 2) },
            IntArray(4) { u8(bytes, b.objMoves + b.objMoveStride * it + 4) },
            u16(bytes, b.objAbility),
            u16(bytes, b.objItem),
            // the battle object keeps its stats and stages in a different order than BattleMon
            intArrayOf(stats[0], stats[1], stats[4], stats[2], stats[3]),
            intArrayOf(stages[0], stages[1], stages[4], stages[2], stages[3], stages[5], stages[6]),
        ) to (mon?.personality ?: 0L)
    }

    // The order is fixed: player lead, foe 0, partner, foe 1, the same four entries the classic
    // reader gives. The second foe is read only when there is a partner and more than one foe.
    val slots = listOf(
        obj(b.offPlayerObjs, leadSlot),
        obj(b.offFoeObjs, 0),
        partnerSlot?.let { obj(b.offPlayerObjs, it) },
        if (partnerSlot != null && foeCount > 1) obj(b.offFoeObjs, 1) else null,
    )
    val foeParty = u32(state, b.offParties + 4)
    val foes = if (inMain(foeParty)) {
        val count = u32(r.readCoreMemory(4 + foeParty, 4), 0).toInt().coerceIn(0, 6)
        val partyBytes = r.readCoreMemory(foeParty + 8, 6 * GEN4_MON_SIZE)
        (0 until count).mapNotNull {
            decodeGen4PartyMon(partyBytes, it * GEN4_MON_SIZE, cfg.maxSpecies, formSpecies = cfg.formSpecies)
        }
    } else {
        emptyList()
    }
    val panels = u32(r.readCoreMemory(manager + b.offPanels, 4), 0)
    // panelMon stays 0 without a partner, so the !! below only runs when partnerSlot is set.
    val panelMon = if (partnerSlot != null && inMain(panels)) {
        u32(r.readCoreMemory(panels + b.offPanelMon, 4), 0)
    } else {
        0L
    }
    // 2 means the panel belongs to the partner's object; readGen4Telemetry uses it as the battle
    // slot.
    val asking = if (inMain(panelMon) && panelMon == u32(state, b.offPlayerObjs + partnerSlot!! * 4)) 2 else 0
    return Gen4BattleRead(
        slots.map { it?.first ?: EMPTY_BATTLE_MON },
        slots.map { it?.second ?: 0L },
        foes,
        battleType and GEN4_BATTLE_TRAINER != 0L,
        partnerSlot != null || doubles,
        asking,
    )
}

/**
 * The location comes from the live field system when it and the avatar chain are readable.
 * Otherwise it comes from the saved location record, with the header at 0, X at 8 and Z at 12.
 */
private fun readGen4TownMap(r: MemoryReader, t: Gen4TownMap, body: Long, locationOff: Int): Gen4MapRead {
    val fieldSystem = u32(r.readCoreMemory(t.fieldSystemPtr, 4), 0)
    val live = if (inMain(fieldSystem)) {
        val location = u32(r.readCoreMemory(t.offLocation + fieldSystem, 4), 0)
        val avatar = u32(r.readCoreMemory(fieldSystem + t.offPlayerAvatar, 4), 0)
        val mapObject = if (inMain(avatar)) u32(r.readCoreMemory(avatar + t.offAvatarMapObject, 4), 0) else 0L
        if (inMain(location) && inMain(mapObject)) {
            val pos = r.readCoreMemory(mapObject + t.offObjectX, t.offObjectZ + 4 - t.offObjectX)
            Triple(
                u32(r.readCoreMemory(location, 4), 0).toInt(),
                u32(pos, 0).toInt(),
                u32(pos, t.offObjectZ - t.offObjectX).toInt(),
            )
        } else {
            null
        }
    } else {
        null
    }
    val (header, x, z) = live ?: r.readCoreMemory(body + locationOff, 20).let {
        Triple(u32(it, 0).toInt(), u32(it, 8).toInt(), u32(it, 12).toInt())
    }
    // Main-matrix headers place the player by position in 1/32-block units; other headers use the
    // saved exit location.
    val (blockX, blockY) = if (header in t.mainMatrixHeaders) {
        (x / 32) to (z / 32)
    } else {
        r.readCoreMemory(body + locationOff + t.offExitLocation, 20).let {
            (u32(it, 8).toInt() / 32) to (u32(it, 12).toInt() / 32)
        }
    }
    // A block outside 0..29 on either axis gives no block. The grid holds one u16 per block, row
    // by row, so block (5, 2) reads bytes 130 and 131. The value 0xffff falls back to headerPlaces
    // and then to -1.
    val block = (blockX to blockY).takeIf { blockX in 0 until 30 && blockY in 0 until 30 }
    val place = block?.let { (bx, by) -> u16(t.grid, (by * 30 + bx) * 2).takeIf { it != 0xffff } }
        ?: t.headerPlaces[header] ?: -1
    // First-arrival flags start at flag firstArrivalFlag in the flag area after the variables.
    // With firstArrivalFlag 19, the read starts at byte 2 of that area, and bit i of the result is
    // bit 3 + i of the window.
    val arrivalBytes = r.readCoreMemory(body + t.varsOff + t.numVars * 2 + t.firstArrivalFlag / 8, 8)
    val shift = t.firstArrivalFlag % 8
    var firstArrivals = 0L
    // 56 bits plus a shift of at most 7 fit within the 8 bytes read.
    for (i in 0 until 56) {
        val bit = shift + i
        if ((u8(arrivalBytes, bit / 8) shr (bit % 8)) and 1 != 0) firstArrivals = firstArrivals or (1L shl i)
    }
    return Gen4MapRead(block, place, live, firstArrivals)
}

/**
 * Returns -1 when the save pointer is out of range, and callers treat a negative body as no save.
 */
private fun gen4Body(r: MemoryReader, cfg: Gen4Config): Long {
    val save = u32(r.readCoreMemory(cfg.saveDataPtr, 4), 0)
    return if (save in MAIN_RAM until 0x023E0000L) save + cfg.bodyOff else -1L
}

/**
 * Reads one party slot on demand through any reader function. Returns null for a slot outside
 * 0..5, a count outside 0..6, a slot past the count, a short read, or a record that fails
 * decoding.
 */
fun readGen4LivePartySlot(read: (Long, Int) -> ByteArray, cfg: Gen4Config, slot: Int): Mon? {
    if (slot !in 0 until 6) return null
    val save = u32(read(cfg.saveDataPtr, 4), 0)
    if (save !in MAIN_RAM until 0x023E0000L) return null
    val body = save + cfg.bodyOff
    val header = read(cfg.partyOff + body, 8)
    if (header.size < 8) return null
    val count = u32(header, 4).toInt().takeIf { it in 0 until 7 } ?: return null
    if (slot >= count) return null
    val bytes = read(body + cfg.partyOff + 8 + slot * GEN4_MON_SIZE, GEN4_MON_SIZE)
    if (bytes.size < GEN4_MON_SIZE) return null
    return decodeGen4PartyMon(bytes, 0, cfg.maxSpecies, GEN4_MON_SIZE, cfg.formSpecies)
}

/**
 * Pockets are laid out back to back, each slot 4 bytes of item id then count; with a first pocket
 * of 165 slots, slot 0 of the second pocket starts at byte 660. Slots with id or count 0 are
 * skipped. Each item takes its pocket from savePockets by pocket index, then from itemPockets by
 * id, then 0.
 */
fun readGen4Bag(r: MemoryReader, cfg: Gen4Config, body: Long): List<Item> {
    val bytes = r.readCoreMemory(body + cfg.bagOff, cfg.pocketSizes.sum() * 4)
    val items = ArrayList<Item>()
    val pocketSizes = cfg.pocketSizes
    var start = 0
    for (pocket in pocketSizes.indices) {
        val slots = pocketSizes[pocket]
        for (slot in 0 until slots) {
            val at = (start + slot) * 4
            val id = u16(bytes, at)
            val count = u16(bytes, at + 2)
            if (id != 0 && count != 0) {
                items += Item(id, count, cfg.savePockets?.getOrNull(pocket) ?: cfg.itemPockets[id] ?: 0)
            }
        }
        start += slots
    }
    return items
}

/** Last party decode per slot, reused while a slot is being rewritten. */
private val lastGoodParty = arrayOfNulls<Mon>(6)

/**
 * Returns emptyTelemetry when no save is loaded; DsMoveStats.load() runs first on every call.
 */
fun readGen4Telemetry(r: MemoryReader, cfg: Gen4Config): Telemetry {
    DsMoveStats.load()
    val body = gen4Body(r, cfg)
    if (body < 0L) return emptyTelemetry()
    // A count outside 0..6 reads as an empty party.
    val partyCount = u32(r.readCoreMemory(cfg.partyOff + body, 8), 4).toInt().takeIf { it in 0 until 7 } ?: 0
    // The party is read twice; a slot that differs between the reads is mid-write and falls back to its last good decode.
    val partyBytes = r.readCoreMemory(cfg.partyOff + body + 8, 6 * GEN4_MON_SIZE)
    val partyCheck = r.readCoreMemory(cfg.partyOff + body + 8, 6 * GEN4_MON_SIZE)
    val party = (0 until partyCount).mapNotNull { slot ->
        val at = slot * GEN4_MON_SIZE
        val personality = u32(partyBytes, at)
        val stable = (at until at + GEN4_MON_SIZE).all { partyBytes[it] == partyCheck[it] }
        val decoded = if (stable) {
            decodeGen4PartyMon(partyBytes, at, cfg.maxSpecies, formSpecies = cfg.formSpecies)
        } else {
            null
        }
        // A stored decode is reused only while the slot still holds the same personality, so a new
        // mon never shows the previous occupant. lastGoodParty is shared across all calls and
        // configs.
        decoded?.also { lastGoodParty[slot] = it }
            ?: lastGoodParty[slot]?.takeIf { it.personality == personality }
    }
    val bag = readGen4Bag(r, cfg, body)
    val trainer = r.readCoreMemory(cfg.trainerOff + body, 40)
    val location = r.readCoreMemory(cfg.locationOff + body, 20)
    val townMap = cfg.townMap?.let { readGen4TownMap(r, it, body, cfg.locationOff) }
    val mapId = townMap?.live?.first ?: u32(location, 0).toInt()
    // Classic battle reading comes first; the managed reader is tried only when the config has no
    // classic section or the classic reader found no battle.
    val battle = cfg.battle?.let { readGen4Battle(r, it, cfg.maxSpecies) }
        ?: cfg.managedBattle?.let { readManagedBattle(r, it, cfg) }
    val pokegearBlock = if (cfg.pokegear != null) {
        // Pokégear blocks are shifted down two rows for the telemetry tile.
        gen4PokegearBlock({ addr, len -> r.readCoreMemory(addr, len) }, cfg)?.let { (x, y) -> x to y + 2 }
    } else {
        null
    }
    val flyFlags = if (cfg.flagsOff >= 0) {
        // 38 fly flags from byte 310 of the flag area are packed into a Long, with bit i taken
        // from byte i / 8.
        val bytes = r.readCoreMemory(cfg.flagsOff + body + 310, 8)
        var bits = 0L
        for (i in 0 until 38) {
            if ((u8(bytes, i / 8) shr (i % 8)) and 1 != 0) bits = bits or (1L shl i)
        }
        bits
    } else {
        null
    }
    val pokegearWord = if (cfg.pokegearWordOff >= 0) {
        // Bits 18 to 24 of the word become the upper part and bits 27 and 28 the low two bits: 5
        // in the first field and 1 in the second give 21.
        val word = u32(r.readCoreMemory(cfg.pokegearWordOff + body, 4), 0)
        ((word ushr 18 and 0x7fL).toInt() shl 2) or (word ushr 27 and 3L).toInt()
    } else {
        null
    }
    // Only classic battles have a command reader. Under a managed battle, input stays null and the
    // slot comes from battle.asking.
    val input = if (battle != null) cfg.battle?.let { readGen4BattleInputAt(r, it) } else null
    val foePersonality = battle?.personalities?.getOrNull(1)
    // Index within foes of the mon in battle slot 1, the first foe; -1 when it is absent.
    val foeIndex = battle?.foes?.indexOfFirst { it.personality == foePersonality } ?: -1
    val playFrames = dsPlayFrames(trainer, GEN4_PLAY_TIME)
    val battleSlot = input?.first ?: battle?.asking ?: 0
    val battleInput = if (battle != null) {
        input?.second ?: cfg.managedBattle?.let { readManagedBattleInput(r, it) } ?: 0
    } else {
        0
    }
    val place = townMap?.place ?: pokegearBlock?.let { (x, y) -> PokegearMap.placeAt(x, y) } ?: -1
    val x = townMap?.live?.second ?: u32(location, 8).toInt()
    val y = townMap?.live?.third ?: u32(location, 12).toInt()
    val z = u32(location, 16).toInt()
    val battleMons = if (battle != null) {
        // A battler is marked shiny when its personality matches a shiny foe or party mon;
        // personality 0 means unknown and never matches.
        val shinyPersonalities = (battle.foes + party).filter { it.shiny }.map { it.personality }.toSet()
        battle.mons.mapIndexed { i, mon ->
            val personality = battle.personalities.getOrNull(i)
            if (personality != null && personality != 0L && personality in shinyPersonalities) {
                mon.copy(shiny = true)
            } else {
                mon
            }
        }
    } else {
        List(4) { EMPTY_BATTLE_MON }
    }
    // Money above 999999 reads as null, and a gender byte above 1 reads as -1.
    val money = u32(trainer, 20).takeIf { it <= 999999L }
    val gender = u8(trainer, 24).takeIf { it <= 1 } ?: -1
    val name = cfg.placeName(mapId)
    val repelSteps = cfg.repelStepsOff?.let { u8(r.readCoreMemory(it + body, 1), 0) }
    val trainerFoes = if (battle != null && battle.trainer) battle.foes else emptyList()
    val foes = battle?.foes ?: emptyList()
    val trainerFoeIndex = if (battle != null && battle.trainer) foeIndex else -1
    val block = townMap?.block ?: pokegearBlock
    // Town-map arrivals take precedence; configs without a town map report the fly flags instead.
    val firstArrivals = townMap?.firstArrivals ?: flyFlags
    val dex = readGen4PokedexState(r, cfg, body)
    val progress = readGen4Progress(r, cfg, body)
    val boxes = DsBoxes.gen4Boxes(r, body)
    val glance = gen4TrainerGlance(trainer, cfg.pokegear != null)
    return Telemetry(
        playFrames, battle != null, battle != null && battle.doubles, 0, mapId, place, x, y, z,
        party.size, party, battleMons, bag.size, bag,
        battleActiveBattler = battleSlot,
        battleInputState = battleInput,
        pokedex = dex,
        progress = progress,
        enemyParty = trainerFoes,
        battleFoes = foes,
        isTrainerBattle = battle?.trainer,
        enemyActive = trainerFoeIndex,
        money = money,
        playerGender = gender,
        mapSecName = name,
        trainerGlance = glance,
        repelSteps = repelSteps,
        regionMapTile = block,
        townsVisited = firstArrivals,
        pokegearState = pokegearWord,
        pcBoxes = boxes,
    )
}

/**
 * Needs 38 bytes: name at 0, ID at 16, badges at 26, play time at 34 to 36. With twoRegions, byte
 * 31 becomes the high badge byte, so 0x03 and 0xFF give 0x3FF.
 */
fun gen4TrainerGlance(trainer: ByteArray, twoRegions: Boolean): TrainerGlance? {
    if (trainer.size < 38) return null
    val hours = u16(trainer, GEN4_PLAY_TIME)
    val minutes = u8(trainer, 36)
    if (hours > 999 || minutes > 59) return null
    val badges = u8(trainer, 26)
    val allBadges = (if (twoRegions) u8(trainer, 31) shl 8 else 0) or badges
    return TrainerGlance(Gen4Text.name(trainer, 0, 8), u16(trainer, 16), hours, minutes, allBadges)
}

/** Repel item ids and the steps each one lasts. */
val GEN4_REPEL_KINDS: List<Pair<Int, Int>> = listOf(79 to 100, 76 to 200, 77 to 250)

/** Address right after the last bag pocket. */
fun gen4RegisterAddr(cfg: Gen4Config, read: (Long, Int) -> ByteArray): Long? {
    // Rejects the same out-of-range save pointers as the other readers.
    val save = u32(read(cfg.saveDataPtr, 4), 0)
    if (save !in MAIN_RAM until 0x023E0000L) return null
    return save + cfg.bodyOff + cfg.bagOff + cfg.pocketSizes.sum() * 4L
}

val GEN4_BIKES: List<Int> = listOf(450)

val GEN4_RODS: List<Int> = listOf(447, 446, 445)

/** Takes one repel of [itemId] out of the first pocket and sets (or with [topUp] extends) the repel counter. */
fun useGen4Repel(
    cfg: Gen4Config,
    calls: GameCalls,
    itemId: Int,
    steps: Int,
    fieldFree: Boolean,
    topUp: Boolean = false,
): ItemUseOutcome {
    // The checks run in order: field not free, no repel offset, no save, then the counter. A
    // top-up is allowed only while 1 to 20 steps remain, and a fresh use only when the counter is
    // 0.
    if (!fieldFree) return ItemUseOutcome(ItemUseResult.NOT_NOW)
    val repelOff = cfg.repelStepsOff ?: return ItemUseOutcome(ItemUseResult.FAILED)
    val save = u32(calls.read(cfg.saveDataPtr, 4), 0)
    if (save !in MAIN_RAM until 0x023E0000L) return ItemUseOutcome(ItemUseResult.FAILED)
    val body = save + cfg.bodyOff
    val repelAddr = repelOff + body
    val current = u8(calls.read(repelAddr, 1), 0)
    if (topUp && current !in 1 until 21) return ItemUseOutcome(ItemUseResult.NOT_NOW)
    if (!topUp && current > 0) return ItemUseOutcome(ItemUseResult.STILL_ACTIVE)
    val pocketAddr = body + cfg.bagOff
    val slots = cfg.pocketSizes[0]
    val pocketLen = slots * 4
    val pocket = calls.read(pocketAddr, pocketLen)
    // Searches only the first pocket, for a slot with this id and a non-zero count.
    val slot = (0 until slots).firstOrNull { u16(pocket, it * 4) == itemId && u16(pocket, it * 4 + 2) > 0 }
        ?: return ItemUseOutcome(ItemUseResult.NONE_LEFT)
    val updated = pocket.copyOf()
    val at = slot * 4
    val left = u16(pocket, at + 2) - 1
    // The count is a u16 and is written back little-endian.
    if (left > 0) {
        updated[at + 2] = left.toByte()
        updated[at + 3] = (left shr 8).toByte()
    } else {
        // When the last one is used, the later slots shift up one place and the final slot is
        // zeroed, so the pocket stays packed: in a 3-slot pocket, removing slot 0 moves slots 1
        // and 2 to 0 and 1.
        pocket.copyInto(updated, at, (slot + 1) * 4, pocketLen)
        for (i in (slots - 1) * 4 until pocketLen) updated[i] = 0
    }
    // The pocket is written before the counter.
    if (!calls.write(pocketAddr, updated)) return ItemUseOutcome(ItemUseResult.FAILED)
    // A top-up adds to the current count and caps at 255 (10 plus 250 gives 255); a fresh use sets
    // steps directly into the one-byte counter.
    val newSteps = (if (topUp) minOf(255, current + steps) else steps).toByte()
    if (!calls.write(repelAddr, byteArrayOf(newSteps))) return ItemUseOutcome(ItemUseResult.FAILED)
    return ItemUseOutcome(ItemUseResult.USED, steps)
}

/**
 * Turns the hours, minutes and seconds clock at offset at into frames at 60 per second: 1 h 2 min
 * 3 s is 3723 s, or 223380 frames. Out-of-range fields or a short block give 0.
 */
fun dsPlayFrames(trainer: ByteArray, at: Int): Long {
    if (trainer.size < at + 4) return 0L
    val hours = u16(trainer, at)
    val minutes = u8(trainer, at + 2)
    val seconds = u8(trainer, at + 3)
    return if (hours <= 999 && minutes <= 59 && seconds <= 59) {
        (hours * 3600L + minutes * 60L + seconds) * 60L
    } else {
        0L
    }
}

/**
 * Holds no party, bag or battle, plus four empty battlers.
 */
private fun emptyTelemetry(): Telemetry = Telemetry(
    0L, false, false, 0, 0, -1, 0, 0, 0, 0, emptyList(), List(4) { EMPTY_BATTLE_MON }, 0, emptyList(),
)

/**
 * Gen-V status is a code from 0 to 6. Gen-IV accepts 0 to 7 or exactly one of the bits 8 to 128.
 */
fun dsStatusValid(status: Long, gen5: Boolean): Boolean =
    if (gen5) {
        status in 0L until 7L
    } else {
        status in 0L until 8L || status == 8L || status == 16L || status == 32L || status == 64L || status == 128L
    }

/**
 * Shiny when the XOR of both personality halves and both halves of otId is below 8. Personality
 * 0x00010001 with otId 0 gives 1 xor 1 = 0, so it is shiny.
 */
fun gen45Shiny(personality: Long, otId: Long): Boolean =
    ((personality ushr 16 and 0xffffL) xor ((otId ushr 16) xor (otId and 0xffffL) xor (personality and 0xffffL))) < 8L

/** Maps a Gen-V status code to the Gen-IV status bits. */
fun gen5StatusBits(status: Long): Long = when (status) {
    // Codes 1 to 6 each map to a single Gen-IV bit; 0 and unknown codes give 0.
    1L -> 64L
    2L -> 1L
    3L -> 32L
    4L -> 16L
    5L -> 8L
    6L -> 128L
    else -> 0L
}

/**
 * Bounds check for every pointer followed: from 0x02000000 up to but not including 0x02400000.
 */
private fun inMain(p: Long): Boolean = p in MAIN_RAM until MAIN_RAM_END

/** Region of a Pokégear map block: 0 or 1 for either side of the map, 2 for blocks that belong to both. */
fun pokegearRegion(x: Int, y: Int): Int = when {
    // x up to 21, plus block (25, 8), is region 0; blocks (28, 6) and (28, 9) to (28, 12) are
    // region 2; every other block is region 1.
    x <= 21 || (x == 25 && y == 8) -> 0
    (x == 28 && y == 6) || (x == 28 && y in 9 until 13) -> 2
    else -> 1
}
