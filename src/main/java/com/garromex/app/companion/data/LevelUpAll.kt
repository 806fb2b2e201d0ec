package com.garromex.app.companion.data

/**
 * Raising every mon on the roster to one target level at once: reading the roster, planning each
 * raise, writing the raised records back and the offers the level-up sheet shows.
 */

/** Monomyth's PC storage pointer: it holds the address of the storage block. */
const val MONOMYTH_STORAGE_PTR = 0x03001248L

/** GBA EWRAM window: the storage pointer has to point inside it before anything behind it is read. */
private const val EWRAM_START = 0x02000000L
private const val EWRAM_END = 0x02040000L

/** A party mon record is 100 bytes; a stored one is [BOX_SIZE]. */
private const val PARTY_RECORD = 100
private const val PARTY_SLOTS = 6
private const val PARTY_LEVEL = 84
private const val PARTY_HP = 86
private const val PARTY_MAX_HP = 88

/** Offset of the box records inside the storage block. */
private const val STORAGE_RECORDS = 4
private const val BOXES = 14
private const val BOX_SIZE = 80
private const val BOX_SLOTS = 420

private const val CHECKSUM = 28
private const val SUBSTRUCTS = 32
private const val NICKNAME = 8
private const val NICKNAME_LEN = 10
private const val TEXT_END: Byte = -1

private const val GROWTH_SPECIES = 0
private const val GROWTH_ITEM = 2
private const val GROWTH_EXP = 4
private const val GROWTH_PP_BONUSES = 8
private const val ATTACKS_PP = 8
private const val MISC_IV_WORD = 4
private const val IV_EGG_BIT = 30

val LEVEL_UP_MONOMYTH = LevelUpTables(
    storagePtr = MONOMYTH_STORAGE_PTR,
    battleMoves = 0x084E8BBCL,
    speciesNames = 0x084F17E0L,
    everstone = 206,
)

val LEVEL_UP_MONOMYTH_V1_1 = LEVEL_UP_MONOMYTH.copy(battleMoves = 0x084E9044L, speciesNames = 0x084F1C68L)

val LEVEL_UP_MONOMYTH_V1_2 = LEVEL_UP_MONOMYTH.copy(battleMoves = 0x084E8B98L, speciesNames = 0x084F17C4L)

private fun u16(bytes: ByteArray, at: Int): Int =
    (bytes[at].toInt() and 0xFF) or ((bytes[at + 1].toInt() and 0xFF) shl 8)

private fun u32(bytes: ByteArray, at: Int): Long {
    var v = 0L
    // Little-endian: bytes 78 56 34 12 read as 0x12345678.
    for (b in 3 downTo 0) v = v shl 8 or (bytes[at + b].toLong() and 0xFF)
    return v
}

private fun putU16(bytes: ByteArray, at: Int, v: Int) {
    bytes[at] = v.toByte(); bytes[at + 1] = (v shr 8).toByte()
}

private fun putU32(bytes: ByteArray, at: Int, v: Long) {
    for (b in 0..3) bytes[at + b] = (v shr (8 * b)).toByte()
}

/** The stat block `o` would have at `level`. */
private fun climbedStats(base: IntArray, o: Opened, level: Int): List<Int> =
    gen3Stats(0, base, o.ivs, o.evList, 25, level)

private fun key(record: ByteArray, layout: PartyMonLayout): Long {
    val personality = u32(record, 0)
    val otId = u32(record, 4)
    return if (layout.monomythKey) monomythKey(personality, otId) else personality xor otId
}

private fun openRecord(record: ByteArray, layout: PartyMonLayout): Opened? {
    val key = key(record, layout)
    val block = ByteArray(48)
    var sum = 0
    for (i in 0 until 12) {
        val word = u32(record, SUBSTRUCTS + 4 * i) xor key
        putU32(block, 4 * i, word)
        // The checksum is the 16-bit sum of the decrypted block's 24 halfwords, wrapping at
        // 0x10000. For example, the word 0x00020001 adds 1 + 2.
        sum = (sum + (word and 0xFFFF).toInt() + (word ushr 16).toInt()) and 0xFFFF
    }
    if (sum != u16(record, CHECKSUM)) return null
    // Personality mod 24 selects one of the 24 orders of the four substructures.
    return Opened(block, gen3SubstructOrder[(u32(record, 0) % 24).toInt()])
}

/** The inverse of decrypt-and-verify: re-encrypts the block and writes its checksum. */
private fun sealRecord(record: ByteArray, o: Opened, layout: PartyMonLayout): ByteArray {
    val out = record.copyOf()
    val key = key(record, layout)
    var sum = 0
    for (i in 0 until 12) {
        val word = u32(o.block, 4 * i)
        sum = (sum + (word and 0xFFFF).toInt() + (word ushr 16).toInt()) and 0xFFFF
        putU32(out, SUBSTRUCTS + 4 * i, word xor key)
    }
    putU16(out, CHECKSUM, sum)
    return out
}

/** The species a record holds once it has hatched, or null for an empty slot or an egg. */
private fun hatchedSpecies(record: ByteArray, o: Opened, layout: PartyMonLayout): Int? {
    val species = u16(o.block, o.growth)
    // An egg is flagged either in the record's flags byte or by bit 30 of the misc IV word. Either
    // one hides the species.
    val isEgg = (record[layout.flags].toInt() and layout.eggMask) != 0 ||
        ((u32(o.block, o.misc + 4) shr 30) and 1L) == 1L
    return species.takeIf { it != 0 && !isEgg }
}

private fun climber(record: ByteArray, isParty: Boolean, rules: LevelUpRules): Climber? {
    val o = openRecord(record, rules.layout) ?: return null
    val species = hatchedSpecies(record, o, rules.layout) ?: return null
    val row = rules.expRow(species) ?: return null            // unmapped species: never guess a climb
    // Only a party record stores its level. A stored record's level is derived from its exp.
    val level = if (isParty) record[PARTY_LEVEL].toInt() and 0xFF
    else levelFromExp(row, u32(o.block, o.growth + 4))
    return Climber(o, species, level)
}

/**
 * Plans raising one record to `target`: the species it ends as, the evolutions on the way and the
 * moves it learns that it does not already know. Null when it is already there, an egg, or unreadable.
 */
fun planRaise(record: ByteArray, isParty: Boolean, target: Int, rules: LevelUpRules): RaisePlan? {
    val climber = climber(record, isParty, rules) ?: return null
    val o = climber.o
    val species = climber.species
    val level = climber.level
    if (level >= target) return null
    val oldMoves = IntArray(4) { u16(o.block, o.attacks + 2 * it) }
    var sp = species
    // The held item is checked once, so an everstone blocks every evolution for the whole climb.
    val canEvolve = !rules.blocksEvolution(u16(o.block, o.growth + 2))
    val learned = LinkedHashSet<Int>()
    val stages = mutableListOf<Int>()
    // The order within a level matters. The current species' moves for that level come first. Then
    // each evolution, chained at the same level if several trigger, adds its level-0 moves and its
    // moves for that level.
    for (l in (level + 1)..target) {
        // Moves learned at this level, then every evolution that triggers at it, each adding its
        // evolution moves and its moves for this level.
        rules.levelUpMoves(sp).filter { it.level == l }.forEach { learned += it.move }
        while (canEvolve) {
            val evo = rules.evolutions(sp).firstOrNull { evolvesAt(it, l, o, rules) } ?: break
            sp = evo.to
            stages += sp
            rules.levelUpMoves(sp).filter { it.level == 0 || it.level == l }.forEach { learned += it.move }
        }
    }
    // The LinkedHashSet keeps the learning order and drops duplicates. Moves already known are
    // removed, so the list may still exceed four.
    return RaisePlan(level, target, sp, species, (learned - oldMoves.toSet()).toList(), stages)
}

private fun evolvesAt(evo: EvoLink, l: Int, o: Opened, rules: LevelUpRules): Boolean {
    // A link with no level requirement never fires here, even if its other requirements hold.
    if (evo.reqs.none { it is EvoReq.Level }) return false
    return evo.reqs.all {
        when (it) {
            is EvoReq.Level -> l >= it.level
            is EvoReq.Stats -> {
                // Stats use the pre-evolution base stats at level l, with the mon's own IVs and
                // EVs.
                val base = rules.baseStats(evo.from) ?: return@all false
                val s = climbedStats(base, o, l)
                // cmp must equal the compareTo result of stat 1 against stat 2 exactly.
                s[1].compareTo(s[2]) == it.cmp
            }
            // Any other requirement is not met by levelling.
            else -> false
        }
    }
}

/** The largest level whose exp the mon already holds. */
fun levelFromExp(row: IntArray, exp: Long): Int =
    ((1..99).takeWhile { exp >= row[it + 1] }.lastOrNull() ?: 0) + 1

/**
 * Applies a plan to a record: the new species, the exp of the new level, the moves in `moves` when
 * given, and the new species' name if the mon still carries the old one. A party record also gets
 * its level and stats; its HP keeps the damage it had.
 */
fun applyRaise(
    record: ByteArray,
    isParty: Boolean,
    plan: RaisePlan,
    rules: LevelUpRules,
    moves: IntArray? = null,
): ByteArray {
    // A checksum mismatch here means the bytes differ from what was planned.
    val o = openRecord(record, rules.layout)
        ?: throw IllegalArgumentException("the record changed since it was planned")
    val row = requireNotNull(rules.expRow(plan.species))
    putU16(o.block, o.growth, plan.species)
    // Exp is set to the exact minimum for the new level, so progress into that level is dropped.
    putU32(o.block, o.growth + 4, row[plan.newLevel].toLong())
    if (moves != null) swapMoves(o, moves, rules)
    // The nickname lies outside the encrypted substructures, so renaming after sealing leaves the
    // checksum valid.
    val out = sealRecord(record, o, rules.layout)
    if (plan.species != plan.oldSpecies) renameIfDefault(out, plan, rules)
    if (!isParty) return out                                      // a box mon is levelled, not re-statted
    val base = requireNotNull(rules.baseStats(plan.species))
    val stats = climbedStats(base, o, plan.newLevel)
    out[PARTY_LEVEL] = plan.newLevel.toByte()
    val hp = u16(record, PARTY_HP)
    val maxHp = u16(record, PARTY_MAX_HP)
    // Damage carries over. 30/50 HP with a new max of 60 becomes 40/60. A fainted mon stays at 0,
    // and a living one never drops below 1.
    putU16(out, PARTY_HP, if (hp == 0) 0 else (hp + stats[0] - maxHp).coerceAtLeast(1))
    // Stats are written two bytes each from max HP onward, in the order the stat list gives.
    stats.forEachIndexed { i, value -> putU16(out, PARTY_MAX_HP + 2 * i, value) }
    return out
}

/** Writes `learned` into the move slots; each changed slot gets its full PP and loses its PP bonus. */
private fun swapMoves(o: Opened, learned: IntArray, rules: LevelUpRules) {
    // Each move slot owns two bits of the PP-bonus byte.
    var ppBonuses = o.block[o.growth + 8].toInt() and 0xFF
    learned.forEachIndexed { slot, id ->
        if (u16(o.block, o.attacks + 2 * slot) != id) {
            val pp = rules.movePp(id)
                ?: throw IllegalArgumentException("move $id has no known PP")
            putU16(o.block, o.attacks + 2 * slot, id)
            o.block[o.attacks + ATTACKS_PP + slot] = pp.toByte()
            // For slot 2, the mask 3 shl 4 clears bits 0x30.
            ppBonuses = ppBonuses and (3 shl (2 * slot)).inv()    // a taught move has no +PP yet
        }
    }
    o.block[o.growth + 8] = ppBonuses.toByte()
}

/**
 * Gives a mon the new species' name only when its nickname is still the old species' name; a name
 * the player chose is left as it is.
 */
private fun renameIfDefault(record: ByteArray, plan: RaisePlan, rules: LevelUpRules) {
    val oldName = rules.speciesName(plan.oldSpecies) ?: return
    val newName = rules.speciesName(plan.species) ?: return
    // Only the text before the 0xFF terminator is compared.
    if (!textEquals(record.copyOfRange(NICKNAME, NICKNAME + NICKNAME_LEN), oldName)) return
    newName.copyInto(record, NICKNAME, 0, NICKNAME_LEN)
}

private fun textEquals(a: ByteArray, b: ByteArray) = textOf(a) == textOf(b)

/** The text up to its 0xFF terminator. */
private fun textOf(bytes: ByteArray): List<Byte> = bytes.takeWhile { it != TEXT_END }

/**
 * The level-up rules for Monomyth: exp curves, base stats, evolutions and level-up moves from the
 * dex, and move PP and species names read from game memory.
 */
fun monomythLevelUpRules(
    dex: PokedexTables,
    guide: GuideTables?,
    t: LevelUpTables,
): LevelUpRules {
    return LevelUpRules(
        layout = MONOMYTH_PARTY_MON,
        expRow = { species: Int ->
            val row = growthRatesMonomyth.getOrNull(species)
            if (row != null) expTablesMonomyth.getOrNull(row) else null
        },
        baseStats = { species: Int -> PokedexSource.baseStats(dex, species) },
        evolutions = { species ->
            val rows = DexDetails.family(dex, species) ?: emptyList()
            rows.filter { it.from == species }
        },
        levelUpMoves = { DexDetails.levelUp(dex, guide, it) ?: emptyList() },
        movePp = { id ->
            runCatching {
                PokedexSource.reader.readCoreMemory(t.battleMoves + id.toLong() * t.moveStride + t.movePpOff, 1)[0]
                    .toInt() and 0xFF
            }
                .getOrNull()
                ?.takeIf { it > 0 }
        },
        speciesName = { species ->
            val raw = runCatching {
                PokedexSource.reader.readCoreMemory(t.speciesNames + species.toLong() * t.speciesNameStride, 10)
            }.getOrNull()
            raw?.let { name ->
                val len = name.indexOf(TEXT_END).let { if (it < 0) 10 else it }
                // The name is padded to 10 bytes with 0xFF after its first terminator, so copyInto
                // always has 10 bytes to copy.
                ByteArray(10) { i -> if (i < len) name[i] else TEXT_END }
            }
        },
        blocksEvolution = { it == t.everstone },
        dexNumber = { species -> PokedexSource.nationalOf(dex, species) },
    )
}

/**
 * The party and every non-empty PC slot with the address each was read from, or null when the
 * storage pointer does not point into EWRAM.
 */
fun readRoster(cfg: NativeConfig, t: LevelUpTables, g: GameCalls): List<RosterSlot>? {
    val ptr = u32(g.read(t.storagePtr, 4), 0)
    // The pointer is checked before the 420 × 80 = 33,600-byte storage read that follows it.
    if (ptr !in EWRAM_START until EWRAM_END) return null
    // The count is capped at six so a bad count cannot read past the party.
    val partyCount = (g.read(cfg.playerPartyCount, 1)[0].toInt() and 0xFF).coerceAtMost(PARTY_SLOTS)
    val party = (0 until partyCount).map { i ->
        val offset = i * PARTY_RECORD.toLong()
        RosterSlot(cfg.playerParty + offset, true, g.read(cfg.playerParty + offset, PARTY_RECORD))
    }
    val boxBase = ptr + STORAGE_RECORDS
    val box = g.read(boxBase, BOX_SLOTS * BOX_SIZE)
    val stored = (0 until BOX_SLOTS).mapNotNull { s ->
        val record = box.copyOfRange(s * BOX_SIZE, (s + 1) * BOX_SIZE)
        // An all-zero slot is empty and is skipped without decrypting.
        if (record.all { it == 0.toByte() }) null
        else RosterSlot(s * BOX_SIZE.toLong() + boxBase, false, record)
    }
    return party + stored
}

/** Every hatched species in the PC, box by box, or null when the storage pointer is not in EWRAM. */
fun boxSpecies(c: MemoryReader, t: LevelUpTables, layout: PartyMonLayout = MONOMYTH_PARTY_MON): List<List<Int>>? {
    val ptr = u32(c.readCoreMemory(t.storagePtr, 4), 0)
    if (ptr !in EWRAM_START until EWRAM_END) return null
    val box = c.readCoreMemory(ptr + STORAGE_RECORDS, BOX_SLOTS * BOX_SIZE)
    return (0 until BOX_SLOTS).map { s ->
        val record = box.copyOfRange(s * BOX_SIZE, (s + 1) * BOX_SIZE)
        if (record.all { it == 0.toByte() }) return@map null
        openRecord(record, layout)?.let { hatchedSpecies(record, it, layout) }
    }.chunked(30).map { it.filterNotNull() }
}

/** The highest level among the readable mons on the roster, or 1 when none can be read. */
fun highestLevel(roster: List<RosterSlot>, rules: LevelUpRules): Int =
    roster.mapNotNull { climber(it.record, it.isParty, rules)?.level }.maxOrNull() ?: 1

/** Every mon with something to raise, with the moves it holds now. */
fun planAll(roster: List<RosterSlot>, target: Int, rules: LevelUpRules): List<PlannedRaise> =
    roster.mapNotNull { slot ->
        val plan = planRaise(slot.record, slot.isParty, target, rules) ?: return@mapNotNull null
        // planRaise returned a plan for this same record, so its climber is non-null.
        val o = requireNotNull(climber(slot.record, slot.isParty, rules)).o
        PlannedRaise(slot, plan, IntArray(4) { i -> u16(o.block, o.attacks + 2 * i) })
    }

/**
 * Writes every planned raise and marks each species reached as seen and caught. Nothing is written
 * when a record changed since it was planned; when a write fails, the old records and flags are put
 * back.
 */
fun applyLevelUps(
    planned: List<PlannedRaise>,
    rules: LevelUpRules,
    cfg: NativeConfig,
    flags: DexFlags,
    g: GameCalls,
): LevelUpResult {
    // Live memory must still match every record read for the plan. Otherwise nothing is written.
    planned.forEach { raise ->
        if (!g.read(raise.slot.addr, raise.slot.record.size).contentEquals(raise.slot.record)) return LevelUpResult.CHANGED
    }
    // Every record is built before the first write, so a throw in applyRaise writes nothing.
    val writes = runCatching { planned.map { applyRaise(it.slot.record, it.slot.isParty, it.plan, rules, it.moves) } }
        .getOrElse { return LevelUpResult.FAILED }
    val dexFlags = run {
        // Flags in save block 1 or 2 are offsets from that block's current address; FIXED flags are
        // absolute.
        val base = when (flags.block) {
            DexFlagBlock.SAVE_BLOCK_1 -> u32(g.read(cfg.saveBlock1Ptr, 4), 0)
            DexFlagBlock.SAVE_BLOCK_2 -> u32(g.read(cfg.saveBlock2Ptr, 4), 0)
            DexFlagBlock.FIXED -> 0L
        }
        planned.flatMap { it.plan.stages }.distinct().map { rules.dexNumber(it) }
            .filter { it > 0 }.toList() to base
    }
    val numbers = dexFlags.first
    val base = dexFlags.second
    // These snapshots are taken before any write so putBack can restore them.
    val seen = g.read(flags.seen + base, flags.bytes)
    val caught = g.read(flags.caught + base, flags.bytes)

    fun putBack(): LevelUpResult {
        // Every planned slot is rewritten, including those not yet reached.
        planned.forEach { g.write(it.slot.addr, it.slot.record) }
        g.write(flags.seen + base, seen)
        g.write(base + flags.caught, caught)
        return LevelUpResult.FAILED
    }

    for (i in planned.indices) {
        val slot = planned[i].slot
        if (!g.write(slot.addr, writes[i])) return putBack()
    }
    // With no new species there are no flag writes. Caught is not written if seen fails.
    val dexWrote = numbers.isEmpty() ||
        (g.write(flags.seen + base, seen.dexWith(numbers, flags)) &&
            g.write(base + flags.caught, caught.dexWith(numbers, flags)))

    return if (dexWrote) LevelUpResult.DONE else putBack()
}

private fun ByteArray.dexWith(numbers: List<Int>, flags: DexFlags): ByteArray {
    val out = copyOf()
    // Bit = number − firstBit, with the low bit first. With number 10 and firstBit 1, that is byte
    // 1, mask 0x02. Numbers outside the array are dropped.
    numbers.map { it - flags.firstBit }
        .filter { it / 8 in out.indices }
        .forEach { out[it / 8] = (out[it / 8].toInt() or (1 shl (it % 8))).toByte() }
    return out
}

// The first boss not yet beaten, with the highest level among its trainers' mons; null when every
// boss is done or its trainers list no mons.
fun nextBossLevel(
    bosses: List<Boss>,
    progress: SaveProgress,
    party: (trainerId: Int) -> List<TrainerMon>,
): Pair<Boss, Int>? {
    val next = bosses.firstOrNull { !it.isDone(progress) } ?: return null
    val mons = next.trainers(progress).flatMap { party(it) }
    // The result is null when the boss's trainers list no mons.
    return next to (mons.maxOfOrNull { it.level } ?: return null)
}

/** True when the field item code matches, nothing else is busy and the field controls are not locked. */
fun levelUpFieldFree(fields: FieldItemFns, busy: Boolean, g: GameCalls): Boolean =
    fieldItemCodeMatches(fields, g::read) && !busy && g.call(fields.fieldControlsLocked) == 0L

/**
 * Builds the level-up offer from one roster read: raising everyone to the team's highest level and,
 * when the guide and progress are known, to the next boss's level. Null without a pokedex.
 */
fun buildLevelUpOffer(
    roster: List<RosterSlot>,
    cfg: NativeConfig,
    t: LevelUpTables,
    progress: SaveProgress?,
): LevelUpOffer? {
    val dex = cfg.pokedex ?: return null
    val guideTables = cfg.guideTables
    val rules = monomythLevelUpRules(dex, guideTables, t)
    // If no mon can be read, the level is 1, so planAll finds nothing to raise.
    val all = highestLevel(roster, rules)
    val boss = if (guideTables != null && progress != null) {
        nextBossLevel(gameGuide(guideTables.guide)?.bosses ?: emptyList(), progress) { id -> GuideRomSource.party(guideTables, id) ?: emptyList() }
    } else {
        null
    }
    return LevelUpOffer(
        rules,
        LevelUpChoice(all, planAll(roster, all, rules)),
        boss?.let { (_, level) -> LevelUpChoice(level, planAll(roster, level, rules)) },
        boss?.first?.title,
        lowestLevel(roster, rules, isParty = true),
        lowestLevel(roster, rules, isParty = false),
        { target -> planAll(roster, target, rules) },
    )
}

/** The lowest level among the party or the PC mons, for the level-up sheet's current-levels readout. */
private fun lowestLevel(roster: List<RosterSlot>, rules: LevelUpRules, isParty: Boolean): Int? =
    roster.filter { it.isParty == isParty }.mapNotNull { climber(it.record, it.isParty, rules)?.level }.minOrNull()
