package com.garromex.app.companion.data

import com.garromex.app.companion.data.save.Gen3BoxMon
import com.garromex.app.companion.data.save.Gen3SaveData
import com.garromex.app.companion.data.save.Gen3SaveFormat

/**
 * The GBA reader: one [Telemetry] from a running Gen 3 engine at the RAM addresses of [cfg]
 * (party, PC boxes, Pokédex, battlers, bag, money, map and player), with [watch] turning the summary screen's
 * pick-a-move state into a [MoveLearningPrompt].
 */
fun readNativeTelemetry(r: MemoryReader, cfg: NativeConfig, watch: MoveLearningWatch? = null): Telemetry {
    val frame = u32le(r.readCoreMemory(cfg.gMainVblankCtr, 4), 0)
    val inBattle = (r.readCoreMemory(cfg.gMainInBattle, 1)[0].toInt() and NATIVE_IN_BATTLE_BIT) != 0
    val sb1 = saveBlock1(r, cfg)
    val sb2 = saveBlock2(r, cfg)
    val key = if (cfg.encryptionKeyOff > 0) u32le(r.readCoreMemory(sb2 + cfg.encryptionKeyOff, 4), 0) else 0L

    val party = readNativeParty(r, cfg.playerParty, cfg.playerPartyCount, cfg)
    val items = readNativeBag(r, cfg, key)

    var battleMons: List<BattleMon> = List(4) { NO_NATIVE_BATTLER }
    var double = false
    var trainer: Boolean? = null
    var enemyParty: List<Mon> = emptyList()
    var enemyActive = -1
    var active = 0
    var input = BATTLE_INPUT_NONE
    if (inBattle) {
        val flags = u32le(r.readCoreMemory(cfg.battleTypeFlags, 4), 0)
        double = flags and NATIVE_BATTLE_DOUBLE != 0L
        trainer = flags and NATIVE_BATTLE_TRAINER != 0L
        val count = (r.readCoreMemory(cfg.battlersCount, 1)[0].toInt() and 0xFF).coerceIn(0, 4)
        val positions = r.readCoreMemory(cfg.battlerPositions, 4)
        val size = cfg.battleMonLayout.size
        val raw = r.readCoreMemory(cfg.battleMons, size * 4)
        // Battlers are stored by battler id; the list is by position (player left, foe left, ...).
        val byPos = MutableList(4) { NO_NATIVE_BATTLER }
        for (b in 0 until count) {
            val pos = positions[b].toInt() and 0xFF
            if (pos in 0..3) byPos[pos] = decodeNativeBattleMon(raw, b * size, cfg.monLayout.shinyBelow, cfg.battleMonLayout)
        }
        battleMons = byPos
        if (cfg.enemyParty != 0L) {
            enemyParty = readNativeParty(r, cfg.enemyParty, -1L, cfg)
            if (trainer == true && cfg.battlerPartyIndexes != 0L) {
                val foe = (0 until count).firstOrNull { (positions[it].toInt() and 0xFF) == BATTLE_POS_OPPONENT_LEFT }
                if (foe != null) enemyActive = u16le(r.readCoreMemory(cfg.battlerPartyIndexes + foe * 2L, 2), 0)
                    .takeIf { it < enemyParty.size } ?: -1
            }
        }
        readNativeBattleInputFast(r, cfg)?.let { (b, s) -> active = b; input = s }
    }

    val pos = r.readCoreMemory(sb1 + cfg.saveBlock1PosOff, 8)
    val header = r.readCoreMemory(cfg.mapHeader, 0x18)
    val mapSec = if (cfg.mapSecWide) u16le(header, 0x14) else header[0x14].toInt() and 0xFF
    val layout = u32le(header, 0)
    val size = if (layout in GBA_RAM_RANGE || layout in GBA_ROM_RANGE) r.readCoreMemory(layout, 8) else null
    val facing = r.readCoreMemory(cfg.objectEvents + NATIVE_FACING_OFF, 1)[0].toInt() and 0x0F
    val money = if (cfg.moneyOff >= 0) (u32le(r.readCoreMemory(sb1 + cfg.moneyOff, 4), 0) xor key)
        .takeIf { it <= cfg.maxMoney } else null
    val gender = (r.readCoreMemory(sb2 + cfg.playerGenderOff, 1)[0].toInt() and 0xFF).takeIf { it <= 1 } ?: -1

    val prompt = watch?.takeIf { cfg.summaryScreen != 0L && cfg.moveToLearn != 0L }?.let {
        val summary = u32le(r.readCoreMemory(cfg.summaryScreen, 4), 0)
        val levelMove = u16le(r.readCoreMemory(cfg.moveToLearn, 2), 0)
        if (summary !in GBA_RAM_RANGE) {
            it.check(levelMove, 0, -1, 0, -1, party.size, cfg.summarySelectMode)
        } else {
            val mode = r.readCoreMemory(summary + cfg.summaryModeOff, 1)[0].toInt() and 0xFF
            val mon = r.readCoreMemory(summary + cfg.summaryCurMonOff, 1)[0].toInt() and 0xFF
            val newMove = u16le(r.readCoreMemory(summary + cfg.summaryNewMoveOff, 2), 0)
            it.check(levelMove, 0, mode, newMove, mon, party.size, cfg.summarySelectMode)
        }
    }

    return Telemetry(
        frame, inBattle, double,
        pos[4].toInt() and 0xFF, pos[5].toInt() and 0xFF, mapSec,
        u16le(pos, 0).toShort().toInt(), u16le(pos, 2).toShort().toInt(), facing,
        party.size, party, battleMons, items.size, items,
        pcBoxes = readNativeBoxes(r, cfg),
        pokedex = readNativePokedex(r, cfg, sb1, sb2),
        icons = cfg.iconTables,
        battleActiveBattler = active,
        battleInputState = input,
        guideTables = cfg.guideTables,
        enemyParty = if (trainer == true) enemyParty else emptyList(),
        battleFoes = enemyParty,
        isTrainerBattle = trainer,
        enemyActive = enemyActive,
        money = money,
        mapWidth = size?.let { u32le(it, 0).toInt() } ?: 0,
        mapHeight = size?.let { u32le(it, 4).toInt() } ?: 0,
        mapType = if (cfg.mapTypeOff >= 0) header[cfg.mapTypeOff].toInt() and 0xFF else -1,
        playerGender = gender,
        moveLearning = prompt,
    )
}

/**
 * The PC boxes in [cfg]'s storage block (at [NativeConfig.pokemonStoragePtr], behind it unless
 * [PcStorageLayout.direct]), read as the save layer reads the block of a save file; null where the
 * config gives no storage, keeps it in another form (CFRU, plain records) or the pointer is unset.
 */
internal fun readNativeBoxes(r: MemoryReader, cfg: NativeConfig): PcBoxes? {
    val layout = cfg.pcStorage
    if (cfg.pokemonStoragePtr == 0L || layout.cfru != null || layout.format != BoxRecordFormat.ENCRYPTED) return null
    val base = if (layout.direct) cfg.pokemonStoragePtr else u32le(r.readCoreMemory(cfg.pokemonStoragePtr, 4), 0)
    if (base !in GBA_RAM_RANGE) return null
    val format = Gen3SaveFormat.forGameCode(cfg.gameCode) ?: Gen3SaveFormat.EMERALD
    val storage = r.readCoreMemory(base, layout.size)
    return runCatching { DsBoxes.build(Gen3SaveData(format, ByteArray(0), ByteArray(0), storage)) }
        .onFailure { t -> Logs.w("GBA boxes failed", t) }.getOrNull()
}

/**
 * The Pokédex of [cfg]'s dex tables ([NativeConfig.pokedex]): the caught and seen bitmaps their
 * [DexFlags] place in a save block (number n at bit n - firstBit, low bit first; species ids where
 * [DexFlags.bySpecies]), a caught entry counted as seen, and the national dex on where save block 2
 * holds [PokedexTables.nationalMagic] in the dex at [PokedexTables.sb2DexOff]; null where the config
 * gives no dex tables or the block is not set.
 */
internal fun readNativePokedex(r: MemoryReader, cfg: NativeConfig, sb1: Long, sb2: Long): PokedexState? {
    val t = cfg.pokedex ?: return null
    val f = t.flags
    val base = when (f.block) {
        DexFlagBlock.SAVE_BLOCK_1 -> sb1
        DexFlagBlock.SAVE_BLOCK_2 -> sb2
        DexFlagBlock.FIXED -> 0L
    }
    if (f.block != DexFlagBlock.FIXED && base !in GBA_RAM_RANGE) return null
    fun numbers(at: Long): Set<Int> {
        val bits = r.readCoreMemory(base + at, f.bytes)
        return (0 until f.bytes * 8).filter { (bits[it / 8].toInt() shr (it % 8)) and 1 != 0 }
            .map { it + f.firstBit }
            .map { if (f.bySpecies) PokedexSource.nationalOf(t, it) else it }
            .filter { it > 0 }.toSet()
    }
    val caught = numbers(f.caught)
    val national = sb2 in GBA_RAM_RANGE &&
        (r.readCoreMemory(sb2 + t.sb2DexOff + t.nationalMagicOff, 1)[0].toInt() and 0xFF) == t.nationalMagic
    return PokedexState(t, numbers(f.seen) + caught, caught, national)
}

/** The party at [base]: [countAddr]'s count, or every filled slot of six when it is negative. */
internal fun readNativeParty(r: MemoryReader, base: Long, countAddr: Long, cfg: NativeConfig): List<Mon> {
    val count = if (countAddr < 0) PARTY_SIZE else (r.readCoreMemory(countAddr, 1)[0].toInt() and 0xFF).coerceAtMost(PARTY_SIZE)
    val stride = cfg.monStride
    val raw = r.readCoreMemory(base, stride * PARTY_SIZE)
    return (0 until count).mapNotNull { decodeNativePartyMon(raw, it * stride, cfg.monLayout) }
}

/** One party record: the boxed part as [Gen3BoxMon] reads it, the tail at [layout]'s offsets. */
internal fun decodeNativePartyMon(raw: ByteArray, off: Int, layout: PartyMonLayout): Mon? {
    if (off < 0 || off + maxOf(layout.maxHp + 2, Gen3BoxMon.SIZE) > raw.size) return null
    val boxed = Gen3BoxMon.read(raw, off)
    if (boxed.species == 0 || !boxed.checksumOk) return null
    val hpMask = (1 shl layout.hpBits) - 1
    val status = (u32le(raw, off + layout.status) shr layout.statusShift) and layout.statusMask
    val shiny = if (layout.shinyBelow > 0) shinyValue(boxed.personality, boxed.otId) < layout.shinyBelow else boxed.isShiny
    return Mon(
        boxed.species, raw[off + layout.level].toInt() and 0xFF,
        u16le(raw, off + layout.hp) and hpMask, u16le(raw, off + layout.maxHp) and hpMask, status,
        boxed.moves, boxed.pp,
        exp = boxed.exp, personality = boxed.personality,
        isEgg = boxed.isEgg || (raw[off + layout.flags].toInt() and layout.eggMask) != 0,
        heldItem = boxed.heldItem, nickname = boxed.nickname, shiny = shiny,
    )
}

/** The shiny value of a personality under a trainer id (high xor low halves of both); below 8 is shiny. */
internal fun shinyValue(personality: Long, otId: Long): Int {
    val x = personality xor otId
    return ((x shr 16) xor (x and 0xFFFF)).toInt()
}

/**
 * One battler of gBattleMons at [off]: species, level and HP at [layout]'s offsets; shiny by the party's rule ([shinyBelow],
 * else the retail one) on its OT id at +0x54.
 */
internal fun decodeNativeBattleMon(raw: ByteArray, off: Int, shinyBelow: Int, layout: BattleMonLayout): BattleMon {
    fun u8(at: Int) = raw[off + at].toInt() and 0xFF
    val personality = u32le(raw, off + 0x48)
    return BattleMon(
        u16le(raw, off + layout.species) and layout.speciesMask, u8(layout.level), u8(0x21), u8(0x22),
        u16le(raw, off + layout.hp), u16le(raw, off + layout.maxHp), u32le(raw, off + 0x4C),
        IntArray(NUM_MOVES) { u16le(raw, off + 0x0C + it * 2) }, IntArray(NUM_MOVES) { u8(0x24 + it) },
        ability = u8(0x20), item = u16le(raw, off + 0x2E),
        stats = IntArray(5) { u16le(raw, off + 2 + it * 2) },
        statStages = IntArray(7) { raw[off + 0x19 + it].toInt() },
        shiny = shinyValue(personality, u32le(raw, off + 0x54)) < (shinyBelow.takeIf { it > 0 } ?: 8),
        personality = personality,
    )
}

// The bag pockets' slot pointers and capacities, cached per pocket table; they stay put while a game runs.
@Volatile private var bagCache: Pair<Long, List<Pair<Long, Int>>>? = null

/** Forgets the cached pocket table, as after a change of game or config. */
fun resetNativeBagCache() {
    bagCache = null
}

/** Every non-empty bag slot of the pockets, with each pocket's kind from [NativeConfig.bagPocketOrder]. */
internal fun readNativeBag(r: MemoryReader, cfg: NativeConfig, key: Long): List<Item> {
    if (cfg.bagPockets == 0L || cfg.bagPocketCount <= 0) return emptyList()
    val pockets = bagCache?.takeIf { it.first == cfg.bagPockets }?.second ?: run {
        val t = r.readCoreMemory(cfg.bagPockets, cfg.bagPocketCount * 8)
        val list = (0 until cfg.bagPocketCount).map { i ->
            u32le(t, i * 8) to (if (cfg.bagCapacity16) u16le(t, i * 8 + 4) else t[i * 8 + 4].toInt() and 0xFF)
        }
        // A table read before the game set it up is not kept.
        if (list.all { it.first in GBA_RAM_RANGE }) bagCache = cfg.bagPockets to list
        list
    }
    val qtyKey = (key and 0xFFFF).toInt()
    val out = ArrayList<Item>()
    pockets.forEachIndexed { i, (slots, capacity) ->
        if (slots !in GBA_RAM_RANGE || capacity <= 0) return@forEachIndexed
        val raw = r.readCoreMemory(slots, capacity * 4)
        val pocket = cfg.bagPocketOrder.getOrElse(i) { POCKET_ITEMS }
        for (s in 0 until capacity) {
            val id = u16le(raw, s * 4) and cfg.heldItemMask
            if (id == 0) continue
            out += Item(id, u16le(raw, s * 4 + 2) xor qtyKey, pocket)
        }
    }
    return out
}

/**
 * The player battler's input state from its controller function: the battler and one of the
 * BATTLE_INPUT_* states. Null when the config lacks the hook addresses.
 */
fun readNativeBattleInputFast(r: MemoryReader, cfg: NativeConfig): Pair<Int, Int>? {
    if (!cfg.hasBattleInputAddrs) return null
    val fn = u32le(r.readCoreMemory(cfg.battlerControllerFuncs, 4), 0)
    val state = when (fn) {
        0L -> BATTLE_INPUT_NONE
        cfg.handleInputChooseAction -> BATTLE_INPUT_ACTION_SELECT
        cfg.handleInputChooseMove -> BATTLE_INPUT_MOVE_SELECT
        cfg.handleInputChooseTarget.takeIf { it != 0L } -> BATTLE_INPUT_TARGET_SELECT
        cfg.completeWhenChoseItem.takeIf { it != 0L } -> BATTLE_INPUT_BAG_OPEN
        cfg.waitForMonSelection.takeIf { it != 0L } -> BATTLE_INPUT_PARTY_OPEN
        else -> BATTLE_INPUT_BUSY
    }
    return 0 to state
}

private val NO_NATIVE_BATTLER = BattleMon(0, 0, 0, 0, 0, 0, 0L, IntArray(NUM_MOVES), IntArray(NUM_MOVES))
private val GBA_RAM_RANGE = 0x0200_0000L until 0x0300_8000L
private val GBA_ROM_RANGE = 0x0800_0000L until 0x0A00_0000L
private const val NATIVE_IN_BATTLE_BIT = 0x02
private const val NATIVE_BATTLE_DOUBLE = 0x01L
private const val NATIVE_BATTLE_TRAINER = 0x08L
/** Facing direction in the player's object event (low nibble). */
private const val NATIVE_FACING_OFF = 0x18L

/**
 * Whether the running ROM holds the Pokédex tables [t] names: every table address set lies inside
 * the ROM, species 1's front picture points into the ROM, and species 1 is national number 1.
 * False when the ROM cannot be read there.
 */
fun pokedexMatchesRom(r: MemoryReader, t: PokedexTables): Boolean = runCatching {
    val size = EmulatorCore.current.romSize()
    fun inRom(a: Long) = a >= GBA_ROM_BASE && a < GBA_ROM_BASE + size
    val tables = listOf(t.entries, t.frontPics, t.speciesInfo, t.speciesToNational, t.abilityNames).filter { it != 0L }
    tables.isNotEmpty() && tables.all(::inRom) &&
        (t.frontPics == 0L || inRom(u32le(r.readCoreMemory(t.frontPics + 8, 4), 0))) &&
        (t.speciesToNational == 0L || u16le(r.readCoreMemory(t.speciesToNational, 2), 0) == 1)
}.getOrDefault(false)

private const val GBA_ROM_BASE = 0x0800_0000L
