package com.garromex.app.companion.data

/**
 * The Gen 2 reader: party, battlers, bag, money and map of a running Gold, Silver or Crystal
 * build at the WRAM addresses of its [Gen2Config].
 */
fun readGen2Telemetry(r: MemoryReader, cfg: Gen2Config): Telemetry {
    val count = u8(r.readCoreMemory(cfg.partyCount, 1), 0).coerceAtMost(PARTY_SIZE)
    // The species list after the count marks eggs; names follow the six structs and six OT names.
    val species = r.readCoreMemory(cfg.partyCount + 1, PARTY_SIZE)
    val mons = r.readCoreMemory(cfg.partyMons, GEN2_PARTY_MON_SIZE * PARTY_SIZE)
    val nicks = r.readCoreMemory(cfg.partyMons + (GEN2_PARTY_MON_SIZE + GEN2_NAME_SIZE) * PARTY_SIZE, GEN2_NAME_SIZE * PARTY_SIZE)
    val party = (0 until count).mapNotNull { i ->
        decodeGen2PartyMon(mons, i * GEN2_PARTY_MON_SIZE, cfg, u8(species, i) == GEN2_EGG)
            ?.copy(nickname = gen2Nickname(nicks, i * GEN2_NAME_SIZE, cfg.polished))
    }

    val mode = u8(r.readCoreMemory(cfg.battleMode, 1), 0)
    val inBattle = mode == 1 || mode == 2
    val battleMons = MutableList(4) { NO_GEN2_BATTLER }
    var enemyParty: List<Mon> = emptyList()
    var foes: List<Mon> = emptyList()
    var enemyActive = -1
    if (inBattle) {
        decodeGen2BattleMon(r.readCoreMemory(cfg.battleMon, GEN2_BATTLE_MON_SIZE))?.let { battleMons[BATTLE_POS_PLAYER_LEFT] = it }
        decodeGen2BattleMon(r.readCoreMemory(cfg.enemyMon, GEN2_BATTLE_MON_SIZE))?.let { battleMons[BATTLE_POS_OPPONENT_LEFT] = it }
        if (mode == 2) {
            val n = u8(r.readCoreMemory(cfg.otPartyCount, 1), 0).coerceAtMost(PARTY_SIZE)
            val raw = r.readCoreMemory(cfg.otPartyMons, GEN2_PARTY_MON_SIZE * PARTY_SIZE)
            enemyParty = (0 until n).mapNotNull { decodeGen2PartyMon(raw, it * GEN2_PARTY_MON_SIZE, cfg, false) }
            enemyActive = u8(r.readCoreMemory(cfg.curOTMon, 1), 0).takeIf { it < enemyParty.size } ?: -1
            foes = enemyParty
        } else {
            foes = listOfNotNull(battleMons[BATTLE_POS_OPPONENT_LEFT].takeIf { it.species != 0 }?.let {
                Mon(it.species, it.level, it.hp, it.maxHp, it.status1, it.moves, it.pp, shiny = it.shiny)
            })
        }
    }

    val map = r.readCoreMemory(cfg.mapGroup, 2)
    val group = u8(map, 0)
    val num = u8(map, 1)
    val coords = if (cfg.coords >= 0) r.readCoreMemory(cfg.coords, 2) else null
    val time = r.readCoreMemory(cfg.gameTime, 5)
    val frames = ((be16(time, 0) * 60L + u8(time, 2)) * 60L + u8(time, 3)) * 60L + u8(time, 4)
    val money = r.readCoreMemory(cfg.money, 3).let { (u8(it, 0).toLong() shl 16) or (be16(it, 1).toLong()) }
    val items = readGen2Bag(r, cfg)
    val pcItems = cfg.numPcItems.takeIf { it >= 0 }?.let { gen2Pairs(r, it, cfg.pcItemsMax, POCKET_ITEMS) }
    val input = if (inBattle) readGen2BattleInput(r, cfg).first else 0

    return Telemetry(
        frames, inBattle, false, group, num, cfg.landmarks[(group shl 8) or num] ?: -1,
        coords?.let { u8(it, 1) } ?: 0, coords?.let { u8(it, 0) } ?: 0, 0,
        party.size, party, battleMons, items.size, items,
        battleInputState = input,
        enemyParty = enemyParty,
        battleFoes = foes,
        isTrainerBattle = if (inBattle) mode == 2 else null,
        enemyActive = enemyActive,
        money = money,
        playerGender = u8(r.readCoreMemory(cfg.playerGender, 1), 0).takeIf { it <= 1 } ?: -1,
        pcItems = pcItems,
    )
}

/** Every bag pocket: items, balls, key items, TMs/HMs, and the medicine and berry pockets where the build has them. */
private fun readGen2Bag(r: MemoryReader, cfg: Gen2Config): List<Item> {
    val out = ArrayList<Item>()
    out += gen2Pairs(r, cfg.numItems, cfg.itemsMax, POCKET_ITEMS)
    if (cfg.numMedicine >= 0) out += gen2Pairs(r, cfg.numMedicine, cfg.medicineMax, POCKET_MEDICINE)
    out += gen2Pairs(r, cfg.numBalls, cfg.ballsMax, POCKET_POKE_BALLS)
    if (cfg.numBerries >= 0) out += gen2Pairs(r, cfg.numBerries, cfg.berriesMax, POCKET_BERRIES)
    // Key items are a list of ids, one of each.
    val keys = u8(r.readCoreMemory(cfg.numKeyItems, 1), 0).coerceAtMost(cfg.keyItemsMax)
    val keyRaw = r.readCoreMemory(cfg.numKeyItems + 1, cfg.keyItemsMax)
    (0 until keys).map { u8(keyRaw, it) }.takeWhile { it != 0xFF && it != 0 }.forEach { out += Item(it, 1, POCKET_KEY_ITEMS) }
    // TMs and HMs: one count per machine, or one bit each where the build keeps bits.
    val tms = cfg.tmItems
    val raw = r.readCoreMemory(cfg.tmsHms, if (cfg.tmBits) (tms.size + 7) / 8 else tms.size)
    tms.forEachIndexed { i, id ->
        val n = if (cfg.tmBits) (u8(raw, i / 8) shr (i % 8)) and 1 else u8(raw, i)
        if (n > 0) out += Item(id, n, POCKET_TM_HM)
    }
    return out
}

/** A counted list of (item, quantity) pairs ending at 0xFF. */
private fun gen2Pairs(r: MemoryReader, addr: Long, max: Int, pocket: Int): List<Item> {
    if (max <= 0) return emptyList()
    val n = u8(r.readCoreMemory(addr, 1), 0).coerceAtMost(max)
    val raw = r.readCoreMemory(addr + 1, max * 2)
    return (0 until n).map { u8(raw, it * 2) to u8(raw, it * 2 + 1) }
        .takeWhile { it.first != 0xFF }
        .map { (id, qty) -> Item(id, qty, pocket) }
}

/** One 48-byte party struct at [off]; null for an empty slot or a level outside 1..100. */
fun decodeGen2PartyMon(raw: ByteArray, off: Int, cfg: Gen2Config, isEgg: Boolean): Mon? {
    val species = u8(raw, off).takeIf { it in 1..cfg.speciesCount } ?: return null
    val level = u8(raw, off + 31).takeIf { it in 1..100 } ?: return null
    val atkDef = u8(raw, off + 21)
    val spdSpc = u8(raw, off + 22)
    val exp = (u8(raw, off + 8).toLong() shl 16) or be16(raw, off + 9).toLong()
    val dvs = gbDvs(atkDef, spdSpc)
    val statExp = List(5) { be16(raw, off + 11 + it * 2) }
    // HP, Atk, Def, Spe, SpAtk, SpDef; both specials share the one stat-exp value.
    val stats = List(6) { be16(raw, off + 36 + it * 2) }
    val ratio = cfg.genderRatios.getOrElse(species - 1) { 255 }
    val female = ShinyOdds.gen2Female(atkDef, spdSpc, ratio)
    return Mon(
        species, level, be16(raw, off + 34), stats[0], u8(raw, off + 32).toLong(),
        IntArray(NUM_MOVES) { u8(raw, off + 2 + it) }, IntArray(NUM_MOVES) { u8(raw, off + 23 + it) and 0x3F },
        genderSymbol = when (female) { null -> GENDER_SYMBOL_NONE; true -> GENDER_SYMBOL_FEMALE; false -> GENDER_SYMBOL_MALE },
        exp = exp,
        personality = gen2MonKey(raw, off),
        stats = MonStats(dvs, statExp + statExp[4], -1, stats, if (cfg.polished) StatKind.POLISHED else StatKind.GEN2),
        isEgg = isEgg,
        heldItem = u8(raw, off + 1),
        shiny = gen2Shiny(atkDef, spdSpc),
        pokerus = u8(raw, off + 28),
    )
}

/** Whether DVs are shiny by the Gen 2 rule. */
fun gen2Shiny(atkDef: Int, spdSpc: Int): Boolean = ShinyOdds.gen2Shiny(atkDef, spdSpc)

/** One battler (wBattleMon / wEnemyMon layout); null when empty. */
private fun decodeGen2BattleMon(raw: ByteArray): BattleMon? {
    val species = u8(raw, 0).takeIf { it != 0 } ?: return null
    return BattleMon(
        species, u8(raw, 13), u8(raw, 30), u8(raw, 31), be16(raw, 16), be16(raw, 18), u8(raw, 14).toLong(),
        IntArray(NUM_MOVES) { u8(raw, 2 + it) }, IntArray(NUM_MOVES) { u8(raw, 8 + it) and 0x3F },
        item = u8(raw, 1),
        stats = IntArray(5) { be16(raw, 20 + it * 2) },
        shiny = gen2Shiny(u8(raw, 6), u8(raw, 7)),
    )
}

/**
 * A nickname of up to ten characters ending at 0x50 or 0, through the Game Boy character set;
 * null when blank; [polished] builds use the same set.
 */
fun gen2Nickname(raw: ByteArray, off: Int, polished: Boolean): String? {
    if (off + GEN2_NAME_SIZE > raw.size) return null
    val chars = Gen1Charset.EN.chars
    val sb = StringBuilder()
    for (i in 0 until GEN2_NAME_SIZE) {
        val c = u8(raw, off + i)
        if (c == 0 || c == 0x50) break
        chars[c]?.let { sb.append(it) }
    }
    return sb.toString().trim().takeIf { it.isNotEmpty() }
}

/**
 * The on-screen battle cursor as (screen, index), as [readGen1BattleInput] gives it: 0 = not in
 * battle, 1 = no recognised menu, 2 = battle menu (0 FIGHT, 1 PKMN, 2 PACK, 3 RUN), 3 = move
 * menu (0-3), 5 = party menu. A menu counts only while the cursor tile is drawn at its row.
 */
fun readGen2BattleInput(r: MemoryReader, cfg: Gen2Config): Pair<Int, Int> {
    val mode = u8(r.readCoreMemory(cfg.battleMode, 1), 0)
    if (mode != 1 && mode != 2) return 0 to -1
    readGen2PartyMenu(r, cfg)?.let { return 5 to it.pollCursor }
    val h = r.readCoreMemory(cfg.menu2D, 7)
    val top = u8(h, 0)
    val left = u8(h, 1)
    val rows = u8(h, 2)
    val columns = u8(h, 3)
    val cur = r.readCoreMemory(cfg.menuCursor, 2)
    val row = u8(cur, 0)
    val col = u8(cur, 1)
    fun cursorAt(tileRow: Int, tileCol: Int): Boolean =
        tileRow in 0 until 18 && tileCol in 0 until 20 &&
            u8(r.readCoreMemory(cfg.tileMap + tileRow * 20 + tileCol, 1), 0) == cfg.cursorTile
    // Battle menu: two rows of two, FIGHT/PKMN over PACK/RUN.
    if (columns == 2 && rows == 2 && left == cfg.battleMenuLeft && row in 1..2 && col in 1..2) {
        val tileRow = top + (row - 1) * 2
        val tileCol = left + (col - 1) * 6
        if (cursorAt(tileRow, tileCol)) return 2 to ((col - 1) + (row - 1) * 2)
    }
    // Move menu: one column of up to four moves.
    if (columns == 1 && rows in 1..4 && row in 1..rows &&
        u8(r.readCoreMemory(cfg.moveMenuType, 1), 0) == 0 && cursorAt(top + row - 1, left)) {
        return 3 to (row - 1)
    }
    return 1 to -1
}

/** Gen 2 party switch: the party menu, the battle menu, the party and the mon that is out. */
class Gen2PartySwitch(private val cfg: Gen2Config) : GbPartySwitch {
    override val hasCancel: Boolean = true
    override fun menu(r: MemoryReader): GbPartyMenu? = readGen2PartyMenu(r, cfg)
    override fun battleMenu(r: MemoryReader): Pair<Int, Int> = readGen2BattleInput(r, cfg)

    override fun party(r: MemoryReader): List<GbPartyMon> {
        val count = u8(r.readCoreMemory(cfg.partyCount, 1), 0).coerceAtMost(PARTY_SIZE)
        val bs = r.readCoreMemory(cfg.partyMons, GEN2_PARTY_MON_SIZE * PARTY_SIZE)
        return (0 until count).map { i ->
            val o = i * GEN2_PARTY_MON_SIZE
            GbPartyMon(gen2MonKey(bs, o), be16(bs, o + 34))
        }
    }

    override fun outSlot(r: MemoryReader): Int = u8(r.readCoreMemory(cfg.curBattleMon, 1), 0)
}

private const val GEN2_PARTY_MON_SIZE = 48
private const val GEN2_BATTLE_MON_SIZE = 32
private const val GEN2_NAME_SIZE = 11
private const val GEN2_EGG = 0xFD
private val NO_GEN2_BATTLER = BattleMon(0, 0, 0, 0, 0, 0, 0L, IntArray(NUM_MOVES), IntArray(NUM_MOVES))
