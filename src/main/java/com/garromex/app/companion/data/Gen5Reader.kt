/*
 * Reads live game state for the generation-five configs out of emulated main RAM. Each GEN5_*
 * value is a Gen5Config of addresses and offsets. gen5ConfigFor picks one from the game kind, the
 * ROM code and the boundlessBlack2/black2Redux switches. readGen5Telemetry uses that config to
 * follow pointer chains from fixed addresses to the save image, then decodes party, bag, flags,
 * dex, zone, town map and battle structures into one Telemetry. Pointers read from memory are
 * tested with inMain before they are followed, and a failed check gives -1, null, 0 or an empty
 * value. useGen5Repel is the only function that writes, editing the first bag pocket and the repel
 * counter through GameCalls.
 */
package com.garromex.app.companion.data

/**
 * Byte length of one party record. A party block holds a u32 count at +4 and up to six of these
 * records from +8.
 */
const val GEN5_MON_SIZE = 220

/**
 * Town map place coordinates are divided by this to give regionMapTile; a place at x=100, y=52
 * lands on tile (12, 6).
 */
const val GEN5_TOWN_MAP_TILE = 8

/**
 * Default start of the arrival flags: bit n of the visited mask is flag firstArrival+n.
 */
const val GEN5_FIRST_ARRIVAL = 2480

/**
 * Start of the arrival flags for the BLACK2 configs; readGen5Telemetry also tests equality with
 * this value to decide whether shown flags are added to the mask.
 */
const val GEN5_BW2_FIRST_ARRIVAL = 2469

/**
 * Mask bit of the first shown flag. Only bits 62 and 63 exist, so at most two shown flags reach
 * the mask.
 */
const val GEN5_BW2_SHOWN_BIT = 62

/**
 * Mask bit set when the bag holds the config's libertyPass item.
 */
const val GEN5_LIBERTY_PASS_BIT = 40

/**
 * Bank id under which readGen5Progress stores one national-dex byte, 1 or 0.
 */
const val GEN5_NATIONAL_DEX_FLAG = 0x30000

// Offset of the party index inside a battle Pokemon record
private const val GEN5_POKE_ID = 25

// Battle adapter commands
private const val GEN5_ACMD_SELECTING = 3

/**
 * When the adapter command equals this, the input state is 5 whatever the panel shows.
 */
private const val GEN5_ACMD_PARTY = 5

/**
 * Base config that every other retail config copies. gameSystemPtr appears both here and inside
 * Gen5Battle, and the two values must be changed together.
 */
val GEN5_BLACK =
        Gen5Config(
                saveControlPtr = 0x020A7298,
                gameSystemPtr = 0x02146248,
                pokedexTables = POKEDEX_BLACK,
                repelStepsOff = 0x21B31,
                zonePlaces = mapPlacesBlack,
                zonePlaceIds = mapPlaceIdsBlack,
                battle =
                        Gen5Battle(
                                gameSystemPtr = 0x02146248,
                                offAdapterCommand = 0x54
                        ),
                townMapPlaces = townMapPlacesBlack,
                townMapZones = townMapZonesBlack,
                libertyPass = 574)

/**
 * Differs from GEN5_BLACK only in RAM addresses, dex tables and town map data; zone tables and
 * libertyPass are inherited.
 */
val GEN5_WHITE =
        GEN5_BLACK.copy(
                saveControlPtr = 0x020A72B8,
                gameSystemPtr = 0x02146268,
                pokedexTables = POKEDEX_WHITE,
                battle =
                        Gen5Battle(
                                gameSystemPtr = 0x02146268,
                                offAdapterCommand = 0x54
                        ),
                townMapPlaces = townMapPlacesWhite,
                townMapZones = townMapZonesWhite)

/**
 * Chosen for ROM code IRBF. Only pointers move, so Gen5Battle is rebuilt around the new
 * gameSystemPtr.
 */
val GEN5_BLACK_FR =
        GEN5_BLACK.copy(
                saveControlPtr = 0x020A7218,
                gameSystemPtr = 0x021461C8,
                battle =
                        Gen5Battle(
                                gameSystemPtr = 0x021461C8,
                                offAdapterCommand = 0x54
                        ))

/**
 * Chosen for ROM code IRAF, with the same pointer-only changes applied on top of GEN5_WHITE.
 */
val GEN5_WHITE_FR =
        GEN5_WHITE.copy(
                saveControlPtr = 0x020A7238,
                gameSystemPtr = 0x021461E8,
                battle =
                        Gen5Battle(
                                gameSystemPtr = 0x021461E8,
                                offAdapterCommand = 0x54
                        ))

/**
 * Moves the save image layout (size, money, badges, dex, vars and flags) and sets offView, which
 * readGen5BattleInputState needs nonzero. libertyPass = 0 turns the pass bit off, and firstArrival
 * = GEN5_BW2_FIRST_ARRIVAL turns the shown-flag bits on.
 */
val GEN5_BLACK2 =
        GEN5_BLACK.copy(
                saveControlPtr = 0x0209A338,
                imageSize = 0x26000,
                moneyOff = 0x21100,
                badgesOff = 0x21104,
                gameSystemPtr = 0x021410F4,
                pokedexOff = 0x21400,
                pokedexTables = POKEDEX_BLACK2,
                varsFlagsOff = 0x1FF00,
                numVars = 431,
                numFlags = 3064,
                repelStepsOff = 0x2192D,
                zonePlaces = mapPlacesBlack2,
                zonePlaceIds = mapPlaceIdsBlack2,
                battle =
                        Gen5Battle(
                                gameSystemPtr = 0x021410F4,
                                battleOverlay = 167,
                                offAdapterCommand = 0x54,
                                offView = 0x1C4,
                                offScd = 0xBC,
                                offSubscreen = 0xA4
                        ),
                townMapPlaces = townMapPlacesBlack2,
                townMapZones = townMapZonesBlack2,
                libertyPass = 0,
                firstArrival = GEN5_BW2_FIRST_ARRIVAL,
                arrivalCount = 62,
                regionalDex = unovaDexBlack2)

/**
 * Same layout as GEN5_BLACK2, with its own pointers, dex tables and town map data.
 */
val GEN5_WHITE2 =
        GEN5_BLACK2.copy(
                saveControlPtr = 0x0209A378,
                gameSystemPtr = 0x02141134,
                pokedexTables = POKEDEX_WHITE2,
                battle =
                        Gen5Battle(
                                gameSystemPtr = 0x02141134,
                                battleOverlay = 167,
                                offAdapterCommand = 0x54,
                                offView = 0x1C4,
                                offScd = 0xBC,
                                offSubscreen = 0xA4
                        ),
                townMapPlaces = townMapPlacesWhite2,
                townMapZones = townMapZonesWhite2)

/**
 * Same addresses as GEN5_BLACK2; only the dex tables change.
 */
val GEN5_BLACK2_REDUX =
        GEN5_BLACK2.copy(
                pokedexTables = POKEDEX_REDUX)

val GEN5_WHITE2_REDUX =
        GEN5_WHITE2.copy(
                pokedexTables = POKEDEX_REDUX)

/**
 * Start of the main RAM window [0x02000000, 0x02400000) that inMain tests pointers against; a zero
 * pointer fails the test.
 */
private const val MAIN_RAM = 0x02000000L

private const val MAIN_RAM_END = 0x02400000L

private fun inMain(p: Long) = p in MAIN_RAM until MAIN_RAM_END

private fun u16(b: ByteArray, o: Int) = b.u16le(o)

private fun u32(b: ByteArray, o: Int) = b.u32le(o)

/**
 * Follows saveControlPtr to the backup system, then to the image pointer, checking each link.
 * Returns -1 on any failed link, and callers test for this with < 0.
 */
fun gen5Image(r: (Long, Int) -> ByteArray, cfg: Gen5Config): Long {
    val sc = r(cfg.saveControlPtr, 4).u32le(0)
    if (!inMain(sc)) return -1
    val bs = r(sc + cfg.offBackupSystem, 4).u32le(0)
    if (!inMain(bs)) return -1
    val image = r(bs + cfg.offImage, 4).u32le(0)
    // The image is accepted only if imageSize bytes after it still start below MAIN_RAM_END; with
    // imageSize 0x26000 it must start below 0x023DA000.
    return if (image in MAIN_RAM until MAIN_RAM_END - cfg.imageSize) image else -1
}

/**
 * Reads one party slot straight from the save image, with no double read and no cache. Returns
 * null for a slot outside 0..5, a missing image, a short read, a count outside 0..6, or a slot at
 * or past the count; a count of 3 makes slot 3 null.
 */
fun readGen5LivePartySlot(
        read: (Long, Int) -> ByteArray,
        cfg: Gen5Config,
        slot: Int,
): Mon? {
    if (slot !in 0 until 6) return null
    val image = gen5Image(read, cfg)
    if (image < 0) return null
    val head = read(image + cfg.partyOff, 8)
    if (head.size < 8) return null
    val count = head.u32le(4).toInt().takeIf { it in 0..6 } ?: return null
    if (slot >= count) return null
    val buf = read(image + cfg.partyOff + 8 + slot * GEN5_MON_SIZE, GEN5_MON_SIZE)
    if (buf.size < GEN5_MON_SIZE) return null
    return decodeGen4PartyMon(buf, 0, cfg.maxSpecies, GEN5_MON_SIZE) { Gen5Text.nickname(it) }
}

/**
 * Last decoded record per party slot, kept between readGen5Telemetry calls. A cached entry is
 * reused only while that slot's personality value still matches.
 */
private val lastGoodParty = Array<Mon?>(6) { null }

/**
 * Returned for empty or invalid battle slots. Its species of 0 is what readGen5Battle tests to
 * skip a record.
 */
private val EMPTY_BATTLE_MON = BattleMon(0, 0, 0, 0, 0, 0, 0L, IntArray(4), IntArray(4))

/**
 * For Boundless configs the place id comes from BoundlessBlack2.data, otherwise from zonePlaceIds.
 * That id is named through NdsArt.names, and the zonePlaces string is the fallback whenever a
 * lookup gives null.
 */
fun Gen5Config.placeName(zone: Int): String? {
    val id = if (isBoundless()) {
        BoundlessBlack2.data?.zonePlaces?.get(zone)
    } else {
        zonePlaceIds.get(zone)
    }
    return id?.let { NdsArt.names?.place(it) } ?: zonePlaces.get(zone)
}

/**
 * Reads every pocket in one block of 4 bytes per slot (u16 id, u16 quantity), with pockets back to
 * back in pocketSizes order. Slots with id or quantity 0 are skipped. Each item is tagged with the
 * savePockets entry at the same index; with pocketSizes [3, 2], bytes 0..11 are pocket 0 and bytes
 * 12..19 are pocket 1.
 */
fun readGen5Bag(
        r: MemoryReader,
        cfg: Gen5Config,
        img: Long,
): List<Item> {
    val total = cfg.pocketSizes.sum()
    val bs = r.readCoreMemory(img + cfg.bagOff, total * 4)
    val out = mutableListOf<Item>()
    var base = 0
    cfg.pocketSizes.forEachIndexed { i, size ->
        for (s in 0 until size) {
            val id = bs.u16le((base + s) * 4)
            val qty = bs.u16le((base + s) * 4 + 2)
            if (id != 0 && qty != 0) out.add(Item(id, qty, cfg.savePockets[i]))
        }
        base += size
    }
    return out
}

/**
 * Uses the first flagBanks range that holds the flag. The byte is (flag - first) / 8 into the
 * bank, but the bit within it comes from the flag number's own low three bits; in a bank starting
 * at 0, flag 10 reads byte 1, bit 2. Returns null when no bank covers the flag or the read is
 * empty.
 */
fun gen5BankFlag(r: (Long, Int) -> ByteArray, cfg: Gen5Config, flag: Int): Boolean? {
    val bank = cfg.flagBanks.firstOrNull { flag in it.first..it.last } ?: return null
    val byte = r(bank.addr + (flag - bank.first) / 8, 1).getOrNull(0) ?: return null
    return (byte.toInt() shr (flag and 7)) and 1 != 0
}

/**
 * Distinct shownBy flags below 0xF000, in ascending order. Each flag's index in this list sets its
 * mask bit, so the order of places does not change the mapping.
 */
fun gen5ShownFlags(places: List<Gen5TownMapPlace>): List<Int> =
        places.map { it.shownBy }.filter { it in 0 until 0xF000 }.distinct().sorted()

fun readGen5BattleInput(r: MemoryReader, b: Gen5Battle): Int = readGen5BattleInputAt(r, b).second

/**
 * Pairs the asking battler (2 or 0) with the input phase. Each of the two walks the proc chain on
 * its own.
 */
fun readGen5BattleInputAt(r: MemoryReader, b: Gen5Battle): Pair<Int, Int> =
        gen5AskingBattler(r, b) to readGen5BattleInputState(r, b)

// 2 when the battle client is asking for the player's first battler, else 0
private fun gen5AskingBattler(r: MemoryReader, b: Gen5Battle): Int {
    fun p(addr: Long) = u32(r.readCoreMemory(addr, 4), 0)
    val gs = p(b.gameSystemPtr)
    val procSys = if (inMain(gs)) p(gs + b.offProcSys) else 0L
    val proc = if (inMain(procSys)) p(procSys + b.offCurrentProc) else 0L
    // A broken chain, or a current proc whose overlay is not battleOverlay, means no battle and
    // gives 0.
    if (!inMain(proc) || p(proc + b.offProcOverlay) != b.battleOverlay.toLong()) return 0
    val work = p(proc + b.offProcWork)
    val client = if (inMain(work)) p(work + b.offClient) else 0L
    if (!inMain(client)) return 0
    val asking = p(client + b.offAsking)
    val playerBattler = p(work + b.offParties + 4)
    // The client's asking pointer is compared with the second word of the parties table at
    // work+offParties. A zero on both sides never matches, because inMain rejects it.
    return if (inMain(asking) && asking == playerBattler) 2 else 0
}

// Input phase from the adapter command and the touch panel / sub-screen state
private fun readGen5BattleInputState(r: MemoryReader, b: Gen5Battle): Int {
    // Configs with offView 0 get no input tracking, so the phase stays 0.
    if (b.offView == 0) return 0
    fun p(addr: Long) = u32(r.readCoreMemory(addr, 4), 0)
    val gs = p(b.gameSystemPtr)
    if (!inMain(gs)) return 0
    val procSys = p(gs + b.offProcSys)
    val proc = if (inMain(procSys)) p(procSys + b.offCurrentProc) else 0L
    if (!inMain(proc) || p(proc + b.offProcOverlay) != b.battleOverlay.toLong()) return 0
    val work = p(proc + b.offProcWork)
    val client = if (inMain(work)) p(work + b.offClient) else 0L
    val adapter = if (inMain(client)) p(client + b.offAdapter) else 0L
    // Past the overlay check a battle is running, so failures give 1; 0 is returned only before
    // that check.
    if (!inMain(adapter)) return 1
    val command = u8(r.readCoreMemory(adapter + b.offAdapterCommand, 1), 0)
    if (command == GEN5_ACMD_PARTY) return 5
    if (command != GEN5_ACMD_SELECTING) return 1
    val view = p(client + b.offView)
    val scd = if (inMain(view)) p(view + b.offScd) else 0L
    val input = if (inMain(scd)) p(scd + b.offInput) else 0L
    if (!inMain(input)) return 1
    val panel = u8(r.readCoreMemory(input + b.offPanel, 1), 0)
    // Reads offWaiting through offSubscreen as one span, so offSubscreen must not be below
    // offWaiting. Byte 0 feeds the ready test and the last byte is the sub-screen value.
    val span = r.readCoreMemory(scd + b.offWaiting, b.offSubscreen - b.offWaiting + 1)
    val ready = u8(span, 0) != 0 && p(input + b.offSlide) == 0L
    // Panel 1 gives 2 and panel 2 gives 3, but only when ready (waiting byte nonzero and slide
    // word zero); otherwise they give 1. With neither panel, a sub-screen value of 2 gives 4 and 3
    // gives 5.
    return when {
        panel == 1 -> if (ready) 2 else 1
        panel == 2 -> if (ready) 3 else 1
        u8(span, b.offSubscreen - b.offWaiting) == 2 -> 4
        u8(span, b.offSubscreen - b.offWaiting) == 3 -> 5
        else -> 1
    }
}

/**
 * Builds SaveProgress from numVars u16 vars followed directly by the flag bytes, plus extra
 * one-entry banks for the badge byte, the national switch and the hour. Returns null if either
 * main block reads short. With BLACK2 numbers, 431 vars take 862 bytes, so the flags start at
 * varsFlagsOff+862 and span 3064/8 = 383 bytes.
 */
fun readGen5Progress(
        r: MemoryReader,
        cfg: Gen5Config,
        img: Long,
        national: Boolean = false,
        hour: Int = gameNow().hour,
): SaveProgress? {
    // Integer division drops a trailing partial byte when numFlags is not a multiple of 8.
    val flagBytes = cfg.numFlags / 8
    val vars = r.readCoreMemory(img + cfg.varsFlagsOff, cfg.numVars * 2)
    val flags = r.readCoreMemory(img + cfg.varsFlagsOff + cfg.numVars * 2, flagBytes)
    if (vars.size < cfg.numVars * 2 || flags.size < flagBytes) return null
    val badges = r.readCoreMemory(img + cfg.badgesOff, 1)
    return SaveProgress(flags,
            vars,
            listOf(
                    SaveBank(0x20000, 0L, 8) to byteArrayOf(badges[0]),
                    SaveBank(GEN5_NATIONAL_DEX_FLAG, 0L, 1) to byteArrayOf(if (national) 1 else 0),
            ),
            listOf(SaveBank(0x10000, 0L, 1) to byteArrayOf(hour.toByte(), 0)))
}

/**
 * Returns null without tables, on a short read, or when the first header word is not the expected
 * marker. Set 0 is caught and sets 1 to 4 are seen, with species n at bit n-1. A species counts as
 * seen if it is caught or appears in any seen set.
 */
fun readGen5PokedexState(r: MemoryReader, cfg: Gen5Config, img: Long): PokedexState? {
    val tables = cfg.pokedexTables ?: return null
    val setBytes = (cfg.pokedexSpecies + 7) / 8
    // Each set is padded to a multiple of 4 bytes. With 649 species a set needs 82 bytes, padded
    // to 84, so the blob is 84*5+8 = 428 bytes.
    val setStride = (setBytes + 3) and 3.inv()
    val base = img + cfg.pokedexOff
    // 8-byte header followed by the caught set and four seen sets
    val size = setStride * 5 + 8
    val blob = r.readCoreMemory(base, size)
    if (blob.size < size) return null
    if (blob.u32le(0) != 0xBEEFCAFEL) return null
    fun bitAt(set: Int, id: Int): Boolean {
        val bit = id - 1
        return (blob[8 + set * setStride + bit / 8].toInt() shr (bit % 8)) and 1 == 1
    }
    val caught =
            mutableSetOf<Int>().apply { for (id in 1..cfg.pokedexSpecies) if (bitAt(0, id)) add(id) }
    val seen =
            mutableSetOf<Int>().apply {
                for (id in 1..cfg.pokedexSpecies) if (id in caught || (1..4).any { g -> bitAt(g, id) }) add(id)
            }
    // The extra dex is read only when the bytes at its header spell its magic string. Its five
    // sets use the raw id as the bit index, with no -1. Each id maps to a national number, and ids
    // that map to 0 or below are skipped.
    val extra = cfg.extraDex
    if (extra != null) {
        val magic = r.readCoreMemory(extra.header, extra.magic.length)
        if (magic.size == extra.magic.length && magic.decodeToString() == extra.magic) {
            val sets = r.readCoreMemory(extra.data, extra.setBytes * 5)
            if (sets.size == extra.setBytes * 5) {
                fun extraBit(set: Int, idx: Int): Boolean {
                    val bit = idx % 8
                    return (sets[set * extra.setBytes + idx / 8].toInt() shr bit) and 1 == 1
                }
                for (id in extra.species) {
                    val n = extra.national(id)
                    if (n <= 0) continue
                    if (extraBit(0, id)) caught.add(n)
                    if (extraBit(0, id) || (1..4).any { g -> extraBit(g, id) }) seen.add(n)
                }
            }
        }
    }
    // The third value is true when a seen number falls outside the regional dex, or, with no
    // regional list, when one is 494 or above. readGen5Telemetry feeds it into the national bank
    // byte.
    val regional = cfg.regionalDex?.toHashSet()
    return PokedexState(
            tables,
            seen,
            caught,
            seen.any { dex ->
                if (regional != null) dex !in regional else dex < 494
            },
    )
}

/**
 * Species 0 or above maxSpecies gives EMPTY_BATTLE_MON. Moves are four 14-byte entries from +260,
 * each with a u16 id and a PP byte at +2; the highest offset used is +304, within the 320 bytes
 * callers read. Stats are taken from stored indexes 0,1,4,2,3 and stages from 0,1,4,2,3,5,6, so
 * stored stat 4 becomes the third BattleMon stat.
 */
private fun decodeGen5BattleMon(b: ByteArray, o: Int, maxSpecies: Int): BattleMon {
    val species = u16(b, o + 12)
    if (species !in 1..maxSpecies) return EMPTY_BATTLE_MON
    val stages = IntArray(7) { u8(b, o + 252 + it) }
    val level = u8(b, o + 24)
    val type1 = gen5Type(u8(b, o + 248))
    val type2 = gen5Type(u8(b, o + 249))
    val hp = u16(b, o + 16)
    val maxHp = u16(b, o + 14)
    val moves = IntArray(4) { u16(b, o + 260 + it * 14) }
    val pp = IntArray(4) { u8(b, o + 260 + it * 14 + 2) }
    val ability = u16(b, o + 22)
    val item = u16(b, o + 18)
    fun stat(i: Int) = u16(b, o + 238 + i * 2)
    val stats = intArrayOf(stat(0), stat(1), stat(4), stat(2), stat(3))
    val boosts = intArrayOf(stages[0], stages[1], stages[4], stages[2], stages[3], stages[5], stages[6])
    return BattleMon(species, level, type1, type2, hp, maxHp, 0L, moves, pp, ability, item, stats, boosts)
}

/**
 * Overlays battle level and HP onto the party entry with the same index. This happens only when
 * the record has the same species, a nonzero max HP and a level no lower than the party's;
 * otherwise the party entry stays as it is.
 */
private fun List<Mon>.withBattle(own: Map<Int, BattleMon>): List<Mon> =
        mapIndexed { i, mon ->
            own[i]
                    ?.takeIf { it.species == mon.species && it.maxHp > 0 && it.level >= mon.level }
                    ?.let { mon.copy(level = it.level, hp = it.hp, maxHp = it.maxHp) }
                    ?: mon
        }

/**
 * Finds the party slot whose record's first word equals personality in the setup's player party.
 * It then finds the member pointer whose byte at GEN5_POKE_ID holds that slot. Position 0, the
 * lead, gives null, as do no match and any non-single battle; a mon in party slot 3 at position 2
 * gives 2.
 */
fun gen5SwitchSlot(r: MemoryReader, b: Gen5Battle, personality: Long): Int? {
    fun p(addr: Long) = u32(r.readCoreMemory(addr, 4), 0)
    val gs = p(b.gameSystemPtr)
    val procSys = if (inMain(gs)) p(gs + b.offProcSys) else 0L
    val proc = if (inMain(procSys)) p(procSys + b.offCurrentProc) else 0L
    if (!inMain(proc) || p(proc + b.offProcOverlay) != b.battleOverlay.toLong()) return null
    val param = p(proc + b.offProcParam)
    val work = p(proc + b.offProcWork)
    if (!inMain(param) || !inMain(work)) return null
    val setup = r.readCoreMemory(param, b.offFoeParty + 4)
    // Only single battles
    if (u32(setup, b.offRule) != 0L) return null
    val playerParty = u32(setup, b.offPlayerParty)
    if (!inMain(playerParty)) return null
    // The count is clamped so a bad value cannot reach past the six records read.
    val count = u32(r.readCoreMemory(playerParty + 4, 4), 0).toInt().coerceIn(0, 6)
    val mons = r.readCoreMemory(playerParty + 8, 6 * GEN5_MON_SIZE)
    val partySlot =
            (0 until count).firstOrNull { u32(mons, it * GEN5_MON_SIZE) == personality } ?: return null
    val members = r.readCoreMemory(work + b.offParties, 24)
    val position =
            (0 until 6).firstOrNull {
                val member = u32(members, it * 4)
                inMain(member) && u8(r.readCoreMemory(member + GEN5_POKE_ID, 1), 0) == partySlot
            } ?: return null
    return position.takeIf { it > 0 }
}

/**
 * Walks the same proc chain as the input readers, then reads the setup at the proc param
 * (competitor, rule, party pointers) and both sides of the member table, each partyStride bytes of
 * pointers. mons holds player lead, foe lead, then the second battlers only when rule is 1 or 2.
 * Any nonzero rule counts as doubles. Returns null outside battle.
 */
private fun readGen5Battle(r: MemoryReader, b: Gen5Battle, maxSpecies: Int): Gen5BattleRead? {
    fun p(addr: Long) = u32(r.readCoreMemory(addr, 4), 0)
    val gs = p(b.gameSystemPtr)
    if (!inMain(gs)) return null
    val procSys = p(gs + b.offProcSys)
    if (!inMain(procSys)) return null
    val proc = p(procSys + b.offCurrentProc)
    if (!inMain(proc) || p(proc + b.offProcOverlay) != b.battleOverlay.toLong()) return null
    val param = p(proc + b.offProcParam)
    val work = p(proc + b.offProcWork)
    if (!inMain(param) || !inMain(work)) return null
    val setup = r.readCoreMemory(param, b.offFoeParty + 4)
    val competitor = u32(setup, b.offCompetitor).toInt()
    val rule = u32(setup, b.offRule).toInt()
    val parties = r.readCoreMemory(work + b.offParties, b.partyStride * 2)
    fun member(side: Int, slot: Int): Long? = u32(parties, side * b.partyStride + slot * 4).takeIf(::inMain)
    fun mon(ptr: Long?): BattleMon =
            ptr?.let { decodeGen5BattleMon(r.readCoreMemory(it, 320), 0, maxSpecies) } ?: EMPTY_BATTLE_MON
    // The foe lead's party index, reduced modulo 6; -1 when no lead pointer exists.
    val foeSlot = member(1, 0)?.let { u8(r.readCoreMemory(it + GEN5_POKE_ID, 1), 0) % 6 } ?: -1
    val doubles = rule != 0
    val twoActive = rule == 1 || rule == 2
    val mons =
            listOf(
                    mon(member(0, 0)),
                    mon(member(1, 0)),
                    if (twoActive) mon(member(0, 1)) else EMPTY_BATTLE_MON,
                    if (twoActive) mon(member(1, 1)) else EMPTY_BATTLE_MON,
            )
    val foeParty = u32(setup, b.offFoeParty)
    val foes: List<Mon> =
            if (inMain(foeParty)) {
                val count = u32(r.readCoreMemory(foeParty + 4, 4), 0).toInt().coerceIn(0, 6)
                val bytes = r.readCoreMemory(foeParty + 8, 6 * GEN5_MON_SIZE)
                (0 until count).mapNotNull { i ->
                    decodeGen4PartyMon(bytes, i * GEN5_MON_SIZE, maxSpecies, GEN5_MON_SIZE) { Gen5Text.nickname(it) }
                }
            } else {
                emptyList()
            }
    // Player's battle records keyed by party index
    val own = HashMap<Int, BattleMon>()
    // Only indexes below 6 are kept, and a later member with the same index replaces an earlier
    // one.
    for (i in 0 until 6) {
        val ptr = member(0, i) ?: continue
        val raw = r.readCoreMemory(ptr, 320)
        val slot = u8(raw, GEN5_POKE_ID)
        if (slot < 6) {
            decodeGen5BattleMon(raw, 0, maxSpecies).takeIf { it.species != 0 }?.let { own[slot] = it }
        }
    }
    // Becomes -1 when no decoded foe has the lead's index, for example index 4 with three foes.
    val foeActive = foeSlot.takeIf { it in 0 until foes.size } ?: -1
    return Gen5BattleRead(mons, foes, foeActive, competitor != 0, doubles, own)
}

/**
 * Builds one snapshot per call. A missing image gives the empty telemetry. Otherwise it reads
 * party, bag, zone, battle and input, then dex before progress, because progress takes the dex's
 * national value, and the visited mask last.
 */
fun readGen5Telemetry(r: MemoryReader, cfg: Gen5Config): Telemetry {
    DsMoveStats.load()
    val img = gen5Image({ a, n -> r.readCoreMemory(a, n) }, cfg)
    if (img < 0) return emptyGen5Telemetry()
    // A count outside 0..6 reads as an empty party.
    val count = u32(r.readCoreMemory(img + cfg.partyOff, 8), 4).toInt().takeIf { it in 0..6 } ?: 0
    // The party is read twice; a slot whose two copies differ is mid-write and falls back to the last good read
    val rawA = r.readCoreMemory(img + cfg.partyOff + 8, 6 * GEN5_MON_SIZE)
    val rawB = r.readCoreMemory(img + cfg.partyOff + 8, 6 * GEN5_MON_SIZE)
    val party =
            (0 until count).mapNotNull { i ->
                val off = i * GEN5_MON_SIZE
                val personality = rawA.u32le(off)
                var same = true
                for (b in off until off + GEN5_MON_SIZE) {
                    if (rawA[b] != rawB[b]) {
                        same = false
                        break
                    }
                }
                // Unequal copies give null here. The cached record then stands in only if its
                // personality matches rawA; otherwise the slot is dropped, so the party can be
                // shorter than count.
                val decoded = if (same) decodeGen4PartyMon(rawA, off, cfg.maxSpecies, GEN5_MON_SIZE) { Gen5Text.nickname(it) } else null
                (decoded?.also { lastGoodParty[i] = it }
                                ?: lastGoodParty[i]?.takeIf { cached -> cached.personality == personality })
            }
    val bag = readGen5Bag(r, cfg, img)
    val trainer = r.readCoreMemory(img + cfg.trainerOff, 40)
    val loc = r.readCoreMemory(img + cfg.locationOff, 28)
    // The zone comes from the game data block when gameSystemPtr is set and both pointers are
    // valid. Otherwise it is the u16 at byte 4 of the location block.
    val ownPtr: Long? =
            if (cfg.gameSystemPtr != 0L) r.readCoreMemory(cfg.gameSystemPtr, 4).u32le(0).takeIf(::inMain) else null
    val gameData = ownPtr?.let { r.readCoreMemory(it + cfg.offGameData, 4).u32le(0).takeIf(::inMain) }
    val zoneBytes = gameData?.let { r.readCoreMemory(it + cfg.offZone, 16) }
    val zone: Int = if (zoneBytes != null) zoneBytes.u16le(0) else loc.u16le(4)
    val battle: Gen5BattleRead? = cfg.battle?.let { readGen5Battle(r, it, cfg.maxSpecies) }
    val input: Pair<Int, Int>? =
            if (battle != null) cfg.battle?.let { readGen5BattleInputAt(r, it) } else null
    val pokedex = readGen5PokedexState(r, cfg, img)
    val progress = readGen5Progress(r, cfg, img, national = pokedex?.national == true)
    val boundlessData = if (cfg.isBoundless()) BoundlessBlack2.data else null
    val townMapPlaces = boundlessData?.townMapPlaces ?: cfg.townMapPlaces
    val townMapZones = boundlessData?.townMapZones ?: cfg.townMapZones
    // Zone to town map index to place; null if either lookup misses.
    val place = townMapZones?.getOrNull(zone)?.let { townMapPlaces.getOrNull(it) }
    var visitedMask: Long? = null
    // For Boundless, bit i is markFlags entry i. Flags below numFlags come from the save flag
    // block and higher ones from flagBanks; entries past 63 are dropped.
    if (boundlessData != null) {
        if (progress != null) {
            var mask = 0L
            BoundlessBlack2.markFlags(townMapPlaces).forEachIndexed { i, f ->
                val set = if (f < cfg.numFlags) progress.flag(f) else gen5BankFlag({ a, n -> r.readCoreMemory(a, n) }, cfg, f) == true
                if (set && i < 64) mask = mask or (1L shl i)
            }
            visitedMask = mask
        }
    } else if (progress != null) {
        // Bit n is flag firstArrival+n for n below arrivalCount. For BLACK2, flags 2469..2530 fill
        // bits 0..61, which leaves 62 and 63 for shown flags.
        var mask =
                (0 until cfg.arrivalCount).fold(0L) { acc, bit ->
                    if (progress.flag(cfg.firstArrival + bit)) acc or (1L shl bit) else acc
                }
        if (cfg.firstArrival == GEN5_BW2_FIRST_ARRIVAL) {
            gen5ShownFlags(townMapPlaces).forEachIndexed { i, f ->
                val b64 = i + GEN5_BW2_SHOWN_BIT
                if (b64 < 64 && progress.flag(f)) mask = mask or (1L shl b64)
            }
        }
        if (cfg.libertyPass != 0) {
            if (bag.any { it.itemId == cfg.libertyPass }) mask = mask or (1L shl GEN5_LIBERTY_PASS_BIT)
        }
        visitedMask = mask
    }
    // After the frame count come the battle flag, the doubles flag, a fixed 0, the zone and its
    // place id (-1 if none). Next are the upper 16 bits of two words, from the zone block at 4 and
    // 12 or the location block at 16 and 24, then the u16 at location byte 8.
    return Telemetry(dsPlayFrames(trainer, 0x24),
            battle != null,
            battle?.doubles == true,
            0,
            zone,
            (if (boundlessData != null) boundlessData.zonePlaces else cfg.zonePlaceIds)[zone] ?: -1,
            (zoneBytes?.let { u32(it, 4) } ?: u32(loc, 16)).toInt() shr 16,
            (zoneBytes?.let { u32(it, 12) } ?: u32(loc, 24)).toInt() shr 16,
            u16(loc, 8),
            party.size,
            if (battle != null) party.withBattle(battle.own) else party,
            battle?.let {
                // decodeGen5BattleMon sets no shiny value, so slot 1, the foe lead, copies it from
                // the foe party record at foeActive.
                val active = it.foes.getOrNull(it.foeActive)
                if (active?.shiny == true) {
                    it.mons.mapIndexed { i, m -> if (i == 1) m.copy(shiny = true) else m }
                } else {
                    it.mons
                }
            } ?: List(4) { EMPTY_BATTLE_MON },
            bag.size,
            bag,
            battleActiveBattler = input?.first ?: 0,
            battleInputState = input?.second ?: 0,
            pokedex = pokedex,
            progress = progress,
            enemyParty = if (battle?.trainer == true) battle.foes else emptyList(),
            battleFoes = battle?.foes ?: emptyList(),
            isTrainerBattle = battle?.trainer,
            enemyActive = if (battle?.trainer == true) battle.foeActive else -1,
            money = u32(r.readCoreMemory(img + cfg.moneyOff, 4), 0).takeIf { it <= 9999999L },
            playerGender = u8(trainer, 33).takeIf { it <= 1 } ?: -1,
            mapSecName = cfg.placeName(zone),
            trainerGlance = gen5TrainerGlance(trainer, r.readCoreMemory(img + cfg.moneyOff, 8)),
            repelSteps =
                    cfg.repelStepsOff?.let { off -> u8(r.readCoreMemory(img + off, 1), 0) },
            regionMapTile = place?.let { (it.x / GEN5_TOWN_MAP_TILE) to (it.y / GEN5_TOWN_MAP_TILE) },
            townsVisited = visitedMask.takeIf { townMapPlaces.isNotEmpty() },
            pcBoxes = DsBoxes.gen5Boxes(r, img),
    )
}

/**
 * Reads from a 40-byte trainer block: a name of up to eight u16 characters from byte 4, stopping
 * at 0 or 0xFFFF, the u16 at 0x14, hours at 0x24 (0..999) and minutes at 0x26 (0..59), plus byte 4
 * of misc. Short inputs or an out-of-range time give null.
 */
fun gen5TrainerGlance(trainer: ByteArray, misc: ByteArray): TrainerGlance? {
    if (trainer.size < 40 || misc.size < 5) return null
    val hours = u16(trainer, 0x24).takeIf { it <= 999 } ?: return null
    val minutes = u8(trainer, 0x26).takeIf { it <= 59 } ?: return null
    val name =
            buildString {
                for (i in 0 until 8) {
                    val c = trainer.u16le(4 + i * 2)
                    if (c == 0 || c == 0xFFFF) break
                    append(Gen5Text.char_(c))
                }
            }
    return TrainerGlance(
            name,
            trainer.u16le(0x14),
            hours,
            minutes,
            u8(misc, 4),
    )
}

/**
 * Snapshot with nothing read: zero counts, place id -1 and four empty battle slots.
 */
private fun emptyGen5Telemetry() =
        Telemetry(0L,
                false,
                false,
                0,
                0,
                -1,
                0,
                0,
                0,
                0,
                emptyList(),
                List(4) { EMPTY_BATTLE_MON },
                0,
                emptyList(),
        )

/**
 * Derives a Boundless config from GEN5_BLACK2 with its own dex tables, species limit 1085, an
 * extra dex at the build's addresses and the build's flag banks. Town map data stays empty because
 * readGen5Telemetry and placeName take theirs from BoundlessBlack2.data.
 */
private fun gen5Boundless(build: BoundlessBlack2.Build) =
        GEN5_BLACK2.copy(pokedexTables = POKEDEX_BOUNDLESS,
                maxSpecies = 1085,
                townMapPlaces = emptyList(),
                townMapZones = null,
                extraDex =
                        Gen5ExtraDex(header = build.dexHeader,
                                magic = "B2DEXEXT",
                                data = build.dexData,
                                setBytes = 154,
                                species = 710..1085,
                                national = { BoundlessBlack2.nationalOf(it) }),
                flagBanks = build.flagBanks)

/**
 * Configs per ramShift, guarded by boundlessLock, so each other build is derived only once.
 */
private val boundlessByShift = HashMap<Long, Gen5Config>()

private val boundlessLock = Any()

/**
 * A zero or missing shift gives GEN5_BLACK2_BOUNDLESS and the V1_0_8 shift gives its own constant;
 * any other shift gets a cached derived config. A null build has shift 0 and returns first, so
 * build is non-null past that check.
 */
fun gen5BoundlessConfig(build: BoundlessBlack2.Build?): Gen5Config {
    if ((build?.ramShift ?: 0L) == 0L) return GEN5_BLACK2_BOUNDLESS
    if (build!!.ramShift == BoundlessBlack2.V1_0_8.ramShift) return GEN5_BLACK2_BOUNDLESS_V1_0_8
    return synchronized(boundlessLock) {
        boundlessByShift.getOrPut(build.ramShift) { gen5Boundless(build) }
    }
}

/**
 * A config counts as Boundless exactly when its extra dex carries this magic, which gen5Boundless
 * sets.
 */
fun Gen5Config.isBoundless() = extraDex?.magic == "B2DEXEXT"

/**
 * Built at load, so gen5BoundlessConfig returns the same instance for these two builds.
 */
val GEN5_BLACK2_BOUNDLESS = gen5Boundless(BoundlessBlack2.V1_0)

val GEN5_BLACK2_BOUNDLESS_V1_0_8 = gen5Boundless(BoundlessBlack2.V1_0_8)

/**
 * Order matters: boundlessBlack2 wins over black2Redux for BLACK2, and only after both are checked
 * does retail selection by kind and code run.
 */
fun gen5ConfigFor(kind: GameKind?, code: String = romGameCode): Gen5Config? {
    if (boundlessBlack2 && kind == GameKind.BLACK2) {
        return gen5BoundlessConfig(BoundlessBlack2.build ?: BoundlessBlack2.data?.build)
    }
    if (black2Redux && kind == GameKind.BLACK2) return GEN5_BLACK2_REDUX
    if (black2Redux && kind == GameKind.WHITE2) return GEN5_WHITE2_REDUX
    return gen5ConfigForRetail(kind, code)
}

/**
 * IRBF and IRAF map to the _FR configs before DsPorts is asked. A code DsPorts lacks falls back to
 * the kind's base config, and other kinds give null.
 */
private fun gen5ConfigForRetail(kind: GameKind?, code: String): Gen5Config? =
        when (kind) {
            GameKind.BLACK -> if (code == "IRBF") GEN5_BLACK_FR else DsPorts.byCode(code)?.let(DsPorts::gen5Config) ?: GEN5_BLACK
            GameKind.WHITE -> if (code == "IRAF") GEN5_WHITE_FR else DsPorts.byCode(code)?.let(DsPorts::gen5Config) ?: GEN5_WHITE
            GameKind.BLACK2 -> DsPorts.byCode(code)?.let(DsPorts::gen5Config) ?: GEN5_BLACK2
            GameKind.WHITE2 -> DsPorts.byCode(code)?.let(DsPorts::gen5Config) ?: GEN5_WHITE2
            else -> null
        }

/**
 * Refuses while fieldFree is false. A fresh use needs the counter at 0, a top-up needs 1..20. It
 * takes the first pocket-0 slot holding itemId with quantity above 0, writes the pocket back with
 * one fewer, then writes the step byte. Since the bag is written first, a failed step write
 * reports FAILED after the item is already taken.
 */
fun useGen5Repel(
        cfg: Gen5Config,
        calls: GameCalls,
        itemId: Int,
        steps: Int,
        fieldFree: Boolean,
        topUp: Boolean = false,
): ItemUseOutcome {
    if (!fieldFree) return ItemUseOutcome(ItemUseResult.NOT_NOW)
    val off = cfg.repelStepsOff ?: return ItemUseOutcome(ItemUseResult.FAILED)
    val img = gen5Image({ a, n -> calls.read(a, n) }, cfg)
    if (img < 0) return ItemUseOutcome(ItemUseResult.FAILED)
    val stepsAt = img + off
    val current = u8(calls.read(stepsAt, 1), 0)
    if (topUp && current !in 1..20) return ItemUseOutcome(ItemUseResult.NOT_NOW)
    if (!topUp && current > 0) return ItemUseOutcome(ItemUseResult.STILL_ACTIVE)
    val pocket0Size = cfg.pocketSizes[0]
    val bagAt = img + cfg.bagOff
    val bagSize = pocket0Size * 4
    val pocket = calls.read(bagAt, bagSize)
    val slot =
            (0 until pocket0Size).firstOrNull { s ->
                pocket.u16le(s * 4) == itemId && pocket.u16le(s * 4 + 2) > 0
            }
                    ?: return ItemUseOutcome(ItemUseResult.NONE_LEFT)
    val edited = pocket.copyOf()
    val qty = pocket.u16le(slot * 4 + 2) - 1
    // Quantity is written little-endian; 300 becomes bytes 0x2C, 0x01.
    if (qty > 0) {
        edited[slot * 4 + 2] = qty.toByte()
        edited[slot * 4 + 3] = (qty ushr 8).toByte()
    } else {
        // Remove the emptied slot by shifting the rest of the pocket up
        pocket.copyInto(edited, slot * 4, (slot + 1) * 4, bagSize)
        for (b in (pocket0Size - 1) * 4 until bagSize) edited[b] = 0
    }
    if (!calls.write(bagAt, edited)) return ItemUseOutcome(ItemUseResult.FAILED)
    // A top-up adds to the remaining steps and stops at 255, so the single byte does not wrap; 15
    // left plus 100 gives 115.
    val newSteps = if (topUp) minOf(255, current + steps) else steps
    if (!calls.write(stepsAt, byteArrayOf(newSteps.toByte())))
            return ItemUseOutcome(ItemUseResult.FAILED)
    return ItemUseOutcome(ItemUseResult.USED, steps)
}
