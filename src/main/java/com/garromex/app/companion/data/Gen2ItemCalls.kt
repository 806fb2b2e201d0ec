/*
 * Drives item use in a running Gen II game from outside it. It reads the party, bag and ROM tables
 * to judge which party slots an item would affect. It then either tosses one item through an
 * in-game call and edits WRAM directly, or writes a short routine at [routine] and schedules it
 * with gbCallAt at [at]. targets reports per-slot verdicts and a PartyTarget for each slot; useOn,
 * teach and levelOrStone read the party again and refuse when that slot's gen2MonKey no longer
 * matches. Repels, bike and rods, text items and field items each have their own entry point,
 * which returns an outcome or a queued script's bank and address.
 */
package com.garromex.app.companion.data

import kotlin.math.max
import kotlin.math.min

/**
 * Gen II item use driven through routines run inside the game: the party
 * targets an item can be used on, repels, the bike and rods, text and
 * field items, TM/HM teaching and the party-menu items (Rare Candy,
 * evolution stones, vitamins, healing items).
 *
 * Every in-game step is a call at [at]; a step that does not return is
 * retried a few times before the use counts as failed.
 */
class Gen2ItemCalls(
    val tossItem: Int,
    /** ROM address and hex pattern ("??" matches any byte) that must match. */
    val signatures: List<Pair<Long, String>>,
    val at: Int = 0x256773,
    val healingHp: Long = romOff(3, 0x73AF),
    val statusHealing: Long = romOff(3, 0x7071),
    val moves: Long = romOff(16, 0x5AFB),
    val curItem: Long = wramx(1, 0xD106),
    val curPartySpecies: Long = wramx(1, 0xD108),
    val curPartyMon: Long = wramx(1, 0xD109),
    val quantityChange: Long = wramx(1, 0xD10C),
    val repelEffect: Long = wramx(1, 0xDCA1),
    val bikeFunction: Int = 0x50B3,
    /** Each rod's field function sits 4 bytes after the previous one. */
    val oldRodEffect: Int = 0x75A5,
    val reanchorMap: Int = 0x2DBA,
    /** Script bank followed by the little-endian script address. */
    val queuedScript: Long = wramx(1, 0xD0E8),
    val fieldMoveSucceeded: Long = wramx(1, 0xD0EC),
    val usingItemWithSelect: Long = wramx(1, 0xD0EF),
    val useRegisteredItem: Int = 0x73C3,
    val tm: Gen2TmFns = Gen2TmFns(),
    val statBoosterParams: Int = 0x6EF5,
    val updateStatsAfterItem: Int = 0x6E8C,
    val happinessChanges: Long = romOff(1, 0x7221),
    val party: Gen2PartyItemFns = Gen2PartyItemFns(),
    val routine: Int = 0xC000,
) {
    /**
     * Checks the class's own signatures and the party helper's signatures together; every one must
     * match. A pattern such as "3E??CD" splits into three two-character chunks, so three bytes are
     * read and the middle one is ignored.
     */
    fun codeMatches(rom: (Long, Int) -> ByteArray?): Boolean =
        (signatures + party.signatures()).all { (addr, pattern) ->
            val hexes = pattern.chunked(2)
            // A ROM read that returns null fails the whole check instead of skipping that
            // signature.
            val bytes = rom(addr, hexes.size) ?: return@all false
            // Each chunk is compared as a byte, so "CD" matches only 0xCD and "??" matches
            // anything.
            hexes.withIndex().all { (i, hex) ->
                hex == "??" || bytes[i] == hex.toInt(16).toByte()
            }
        }

    /**
     * Union of every item family this class handles; anything outside it is rejected by targets
     * and useOn as FAILED.
     */
    fun usable(itemId: Int): Boolean = itemId in HP_ITEMS ||
        itemId in STATUS_ITEMS || itemId == FULL_RESTORE || itemId in REVIVES ||
        itemId in PP_ONE_MOVE || itemId in PP_ALL_MOVES || itemId in REPELS ||
        onTheSpot(itemId) || inGame(itemId) || fieldEffect(itemId) || itemId in TM_ITEMS ||
        itemId in BITTER || itemId in VITAMINS || itemId == PP_UP || itemId == RARE_CANDY ||
        itemId in STONES

    /** Items that only show their text in game. */
    fun inGame(itemId: Int): Boolean = itemId in GAME_TEXT

    /** Items that run a field effect script. */
    fun fieldEffect(itemId: Int): Boolean = itemId in GAME_FIELD

    /**
     * Items that need a party slot: every usable item except repels, bike and rods, text items and
     * field items.
     */
    fun picksMon(itemId: Int): Boolean = usable(itemId) && itemId !in REPELS &&
        !onTheSpot(itemId) && !inGame(itemId) && !fieldEffect(itemId)

    /** Bike and rods are used where you stand, not on a Pokémon. */
    fun onTheSpot(itemId: Int): Boolean = itemId == BICYCLE || itemId in RODS

    /** Items whose party menu picks a move of the chosen Pokémon. */
    fun picksMove(itemId: Int): Boolean =
        itemId in PP_ONE_MOVE || itemId == PP_UP || itemId in TM_ITEMS

    /** Reads the party count, species list and mon structs. */
    private fun party(g: GameCalls, cfg: Gen2Config): Party {
        // The count byte is capped at PARTY_MAX, so a corrupted count can never index past the six
        // species bytes and six structs read below.
        val count = (g.read(cfg.partyCount, 1)[0].toInt() and 0xFF).coerceAtMost(PARTY_MAX)
        // The species list starts right after the count byte, and all six structs are read
        // whatever the count. A snapshot of 6 * 0x30 = 288 bytes is then shared by verdict,
        // ppMoves and the write offsets in useOn.
        return Party(count, g.read(cfg.partyCount + 1, PARTY_MAX),
            g.read(cfg.partyMons, MON_SIZE * PARTY_MAX))
    }

    /**
     * Big-endian 16-bit read, used for the HP and max HP fields of the party struct.
     */
    private fun be16(b: ByteArray, o: Int): Int = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)
    private fun u8(b: ByteArray, o: Int): Int = b[o].toInt() and 0xFF

    // Entry i starts at i*stride with the item id first; 0xFF ends the table.
    private fun tableEntry(g: GameCalls, table: Long, stride: Int, itemId: Int): ByteArray? {
        // Reads room for 32 entries at once, so a table with no 0xFF terminator within 32 entries
        // gives null rather than running on.
        val b = g.rom(table, stride * 32) ?: return null
        var i = 0
        while (i < 32) {
            val at = i * stride
            // The first byte of each entry is the item id. A 0xFF terminator stops the search
            // before any later entry is compared.
            when (u8(b, at)) {
                0xFF -> return null
                itemId -> return b.copyOfRange(at, at + stride)
            }
            i++
        }
        return null
    }

    /** HP the item restores, little-endian in the entry's last two bytes. */
    private fun hpAmount(g: GameCalls, itemId: Int): Int? =
        tableEntry(g, healingHp, 3, itemId)?.let { (u8(it, 2) shl 8) or u8(it, 1) }

    /** Status bits the item cures. */
    private fun statusMask(g: GameCalls, itemId: Int): Int? =
        tableEntry(g, statusHealing, 3, itemId)?.let { u8(it, 2) }

    /** Base PP plus one fifth of it (at most 7) for each PP Up applied. */
    private fun maxPp(g: GameCalls, move: Int, ppByte: Int): Int {
        // The move table is indexed from move 1, so move n's PP byte sits at (n - 1) * MOVE_LENGTH
        // + MOVE_PP. A failed ROM read gives 0, which makes every PP comparison below fail.
        val base = g.rom(moves + (move - 1) * MOVE_LENGTH + MOVE_PP, 1)?.get(0)?.toInt()?.and(0xFF) ?: return 0
        // The top two bits of the PP byte count PP Ups. For base 35 and PP byte 0x80 (two Ups) the
        // result is 35 + 2 * min(7, 7) = 49. For base 10 it is 10 + 2 * 2 = 14.
        return base + (ppByte shr 6) * min(base / 5, 7)
    }

    /** Moves that are missing PP. */
    private fun ppMoves(g: GameCalls, party: Party, slot: Int): List<Boolean> =
        List(4) { i ->
            val move = party.mons[slot * MON_SIZE + MOVES + i].toInt() and 0xFF
            // Current PP is the low six bits; the PP Up count in the top bits is masked off before
            // comparing.
            val ppByte = party.mons[slot * MON_SIZE + PP + i].toInt() and 0xFF
            // An empty move slot (id 0) is never reported as missing PP.
            move != 0 && ppByte and PP_MASK < maxPp(g, move, ppByte)
        }

    /** Moves that can still take a PP Up (fewer than three applied). */
    private fun ppUpMoves(party: Party, slot: Int): List<Boolean> =
        List(4) { i ->
            val move = party.mons[slot * MON_SIZE + MOVES + i].toInt() and 0xFF
            // A PP byte below 0xC0 means fewer than three PP Ups, so another one still fits.
            move != 0 && move != SKETCH && // sketch cannot be PP Up'd
                (party.mons[slot * MON_SIZE + PP + i].toInt() and 0xFF) < PP_UP_MASK
        }

    /** Whether the species' evolution list has an item evolution using [itemId]. */
    private fun evolvesWith(g: GameCalls, species: Int, itemId: Int): Boolean {
        // Slot values of 0 or past the last species cannot index the pointer table.
        if (species == 0 || species > LAST_SPECIES) return false
        // Each species has a two-byte little-endian pointer, assembled on the next line into an
        // address in EVOS_BANK.
        val pointer = g.rom(this.party.evosAttacksPointers + (species - 1) * 2L, 2) ?: return false
        // Only EVOS_MAX bytes are scanned, so an evolution list longer than that reads as having
        // no item evolution.
        val stream = g.rom(romOff(EVOS_BANK, (u8(pointer, 1) shl 8) or u8(pointer, 0)), EVOS_MAX)
            ?: return false
        var i = 0
        // Example: the stream [2, itemId, target, 0] returns true on the first entry, while [1,
        // level, target, 0] steps three bytes and stops at the 0.
        while (i < stream.size) {
            when (stream[i].toInt() and 0xFF) {
                0 -> return false
                // Only the byte after an item-evolution marker is compared with the item, so a
                // matching byte elsewhere in the stream is ignored.
                EVOLVE_ITEM -> if (stream.getOrNull(i + 1)?.toInt()?.and(0xFF) == itemId) return true
            }
            // Stat evolutions carry one extra parameter byte.
            i += if (stream[i].toInt() and 0xFF == EVOLVE_STAT) 4 else 3
        }
        // Reached when the scanned window ends without a terminator or a match.
        return false
    }

    /**
     * Per-slot decision for non-TM items, used both to list targets and to recheck right before
     * use. Eggs come first, so an egg's struct is never inspected.
     */
    private fun verdict(g: GameCalls, party: Party, slot: Int, itemId: Int): SlotVerdict {
        val species = party.species[slot].toInt() and 0xFF
        if (species == EGG) return SlotVerdict.EGG
        val mon = slot * MON_SIZE
        val hp = be16(party.mons, mon + HP)
        val maxHp = be16(party.mons, mon + MAX_HP)
        // The status byte is read signed here; only the zero or non-zero tests and the cure mask
        // below use it.
        val status = party.mons[mon + STATUS].toInt()
        return when (itemId) {
            in VITAMINS -> if (u8(party.mons, mon + STAT_EXP + VITAMINS.getValue(itemId)) < VITAMIN_CAP)
                SlotVerdict.OK else SlotVerdict.NO_EFFECT
            // PP Up needs at least one move that is present, is not Sketch and has fewer than
            // three Ups.
            PP_UP -> if (ppUpMoves(party, slot).any { it }) SlotVerdict.OK else SlotVerdict.NO_EFFECT
            // Level is read from the struct's LEVEL byte; level 100 gives NO_EFFECT.
            RARE_CANDY -> if (u8(party.mons, mon + LEVEL) < MAX_LEVEL) SlotVerdict.OK else SlotVerdict.NO_EFFECT
            in STONES -> if (party.mons[mon + HELD_ITEM].toInt() and 0xFF != EVERSTONE &&
                    evolvesWith(g, party.species[slot].toInt() and 0xFF, itemId)) SlotVerdict.OK
                else SlotVerdict.NO_EFFECT
            in REVIVES, REVIVAL_HERB -> if (hp == 0) SlotVerdict.OK else SlotVerdict.NO_EFFECT
            in PP_ONE_MOVE, in PP_ALL_MOVES -> if (ppMoves(g, party, slot).any { it }) SlotVerdict.OK
                else SlotVerdict.NO_EFFECT
            else -> if (hp == 0) SlotVerdict.NO_EFFECT
                else when (itemId) {
                    // Full Restore is accepted when HP is missing or any status bit is set.
                    FULL_RESTORE -> if (hp < maxHp || status != 0) SlotVerdict.OK else SlotVerdict.NO_EFFECT
                    in HP_ITEMS, in BITTER_HP -> if (hp < maxHp) SlotVerdict.OK else SlotVerdict.NO_EFFECT
                    in STATUS_ITEMS, HEAL_POWDER -> if (status and (statusMask(g, itemId) ?: 0) != 0)
                        SlotVerdict.OK else SlotVerdict.NO_EFFECT
                    else -> SlotVerdict.NO_EFFECT
                }
        }
    }

    /**
     * Builds the list of choices for a slot-targeting item. TM/HM counts come from the TM pocket
     * and other items from the bag. Zero held ends with NONE_LEFT before the party is read.
     */
    fun targets(g: GameCalls, cfg: Gen2Config, itemId: Int): PartyTargets {
        if (!picksMon(itemId)) return PartyTargets(ItemUseResult.FAILED)
        val tmIndex = TM_ITEMS.indexOf(itemId)
        if ((if (tmIndex >= 0) tmCount(g, cfg, tmIndex) else quantity(g, cfg, itemId)) == 0)
            return PartyTargets(ItemUseResult.NONE_LEFT)
        // The last argument, listed, is the TM's move id, or 0 for other items.
        val party = party(g, cfg)
        // Only single-move PP items need a move pick; PP Up and TMs choose their per-move lists
        // further down.
        val needsMove = itemId in PP_ONE_MOVE
        val listed = if (tmIndex >= 0) tmMove(g, tmIndex) else 0
        return PartyTargets(
            ItemUseResult.USED,
            (0 until party.count).map { i ->
                val mon = i * MON_SIZE
                // Each target carries its slot, the mon key, its held item, a verdict and a
                // per-move flag list. The key is what useOn, teach and levelOrStone compare later.
                PartyTarget(
                    i,
                    gen2MonKey(party.mons, mon),
                    party.mons[mon + HELD_ITEM].toInt() and 0xFF,
                    when {
                        // TMs and HMs are judged by learnset and known moves, not by verdict.
                        tmIndex >= 0 -> tmVerdict(g, party, i, tmIndex)
                        else -> verdict(g, party, i, itemId)
                    },
                    if (tmIndex >= 0) forgettable(g, party, i)
                        else if (needsMove) ppMoves(g, party, i)
                        else if (itemId == PP_UP) ppUpMoves(party, i)
                        else emptyList(),
                )
            },
            listed,
        )
    }

    /** Number of the given TM/HM held. */
    private fun tmCount(g: GameCalls, cfg: Gen2Config, tmIndex: Int): Int =
        g.read(cfg.tmsHms + tmIndex, 1)[0].toInt() and 0xFF

    /**
     * The move a TM/HM index teaches, read from the ROM list; 0 when the read fails, which
     * tmVerdict treats as NO_EFFECT.
     */
    private fun tmMove(g: GameCalls, tmIndex: Int): Int =
        g.rom(tm.tmHmMoves + tmIndex, 1)?.get(0)?.toInt()?.and(0xFF) ?: 0

    /** OK when the species' TM/HM bit is set and the mon does not know the move yet. */
    private fun tmVerdict(g: GameCalls, party: Party, slot: Int, tmIndex: Int): SlotVerdict {
        // Same egg and range guards as evolvesWith, here returning verdicts instead of false.
        val species = party.species[slot].toInt() and 0xFF
        if (species == EGG) return SlotVerdict.EGG
        if (species == 0 || species > LAST_SPECIES) return SlotVerdict.NO_EFFECT
        val base = tm.baseData + (species - 1) * BASE_DATA_SIZE
        // Base data holds one learnset bit per TM/HM. For tmIndex 10 this reads byte BASE_TMHM + 1
        // and tests bit 2.
        val learnset = g.rom(base + BASE_TMHM + tmIndex / 8, 1)?.get(0)?.toInt()?.and(0xFF) ?: 0
        val move = tmMove(g, tmIndex)
        // A mon that already knows the move is refused even if its species could learn it.
        val known = (0 until 4).any { party.mons[slot * MON_SIZE + MOVES + it].toInt() and 0xFF == move }
        return if ((learnset shr tmIndex % 8) and 1 == 1 && move != 0 && !known) SlotVerdict.OK
            else SlotVerdict.NO_EFFECT
    }

    /** Which known moves may be replaced. Empty = a free slot exists.
     *  HM moves cannot be forgotten. */
    private fun forgettable(g: GameCalls, party: Party, slot: Int): List<Boolean> {
        // Empty list means some move slot is 0, so the new move can go there and nothing has to be
        // forgotten.
        val move = (0 until 4).map { party.mons[slot * MON_SIZE + MOVES + it].toInt() and 0xFF }
        if (move.any { it == 0 }) return emptyList()
        // The last HM_COUNT entries of TM_ITEMS are taken as the HMs. Their moves are looked up so
        // that a known HM move is marked not forgettable.
        val hms = (TM_ITEMS.size - HM_COUNT until TM_ITEMS.size).map { tmMove(g, it) }.toSet()
        return move.map { it !in hms }
    }

    /** Queues the TM/HM routine in game, replacing the picked move when
     *  all four slots are full. */
    fun teach(g: GameCalls, cfg: Gen2Config, itemId: Int, target: PartyTarget, moveIndex: Int): ItemUseOutcome {
        // The index into TM_ITEMS is the TM/HM index used for the pocket count, the learnset bit
        // and the move list.
        val tmIndex = TM_ITEMS.indexOf(itemId)
        if (tmIndex < 0) return ItemUseOutcome(ItemUseResult.FAILED)
        val party = party(g, cfg)
        val slot = target.slot
        // The slot must still exist and hold the same mon as when targets was built; otherwise the
        // party changed in between.
        if (slot !in 0 until party.count ||
            gen2MonKey(party.mons, slot * MON_SIZE) != target.personality)
            return ItemUseOutcome(ItemUseResult.PARTY_CHANGED)
        if (tmVerdict(g, party, slot, tmIndex) != SlotVerdict.OK)
            return ItemUseOutcome(ItemUseResult.NO_EFFECT)
        // When all four slots are full, moveIndex must point at a move marked forgettable. With a
        // free slot, moveIndex is not used.
        val listed = forgettable(g, party, slot)
        if (listed.isNotEmpty() && listed.getOrNull(moveIndex) != true)
            return ItemUseOutcome(ItemUseResult.NO_EFFECT)
        // Count is checked last, after every party check has passed.
        if (tmCount(g, cfg, tmIndex) == 0) return ItemUseOutcome(ItemUseResult.NONE_LEFT)
        // Address of the move slot to overwrite; 0 when a slot is free.
        val mon = slot * MON_SIZE
        // For slot 1 and moveIndex 2 this is partyMons + 0x30 + MOVES + 2, cut to 16 bits for the
        // in-game routine.
        val picked = if (listed.isEmpty()) 0 else (cfg.partyMons + mon + MOVES + moveIndex).toInt() and 0xFFFF
        // The routine bytes and the item, species and slot inputs are written only after gbCallAt
        // reports success; on failure nothing is written.
        return if (!g.gbCallAt(at, routine, 0, 0, 0)) ItemUseOutcome(ItemUseResult.FAILED)
            else {
                g.write(routine.toLong(), tm.routine(picked))
                g.write(curItem, byteArrayOf(itemId.toByte()))
                g.write(curPartySpecies, byteArrayOf(party.species[slot]))
                g.write(curPartyMon, byteArrayOf(slot.toByte()))
                ItemUseOutcome(ItemUseResult.TEACHING)
            }
    }

    /** Rare Candy and evolution stones run through the game's own party menu. */
    fun levelOrStone(g: GameCalls, cfg: Gen2Config, itemId: Int, target: PartyTarget): ItemUseOutcome {
        // Same party-change and verdict recheck as teach, so a stone is only used when the species
        // still has a matching item evolution.
        val party = party(g, cfg)
        val slot = target.slot
        if (slot !in 0 until party.count ||
            gen2MonKey(party.mons, slot * MON_SIZE) != target.personality)
            return ItemUseOutcome(ItemUseResult.PARTY_CHANGED)
        if (verdict(g, party, slot, itemId) != SlotVerdict.OK)
            return ItemUseOutcome(ItemUseResult.NO_EFFECT)
        // Stock is checked with the bag count, not the TM pocket.
        if (quantity(g, cfg, itemId) == 0) return ItemUseOutcome(ItemUseResult.NONE_LEFT)
        return if (!g.gbCallAt(at, routine, 0, 0, 0)) ItemUseOutcome(ItemUseResult.FAILED)
            else {
                // The routine is built per call because it embeds the slot and species.
                g.write(routine.toLong(), partyItemRoutine(itemId, slot, party.species[slot].toInt() and 0xFF))
                g.write(curItem, byteArrayOf(itemId.toByte()))
                ItemUseOutcome(ItemUseResult.USING_IN_GAME)
            }
    }

    /** Builds the routine that opens the party menu on the slot and runs
     *  the Rare Candy or evolution stone effect there. */
    fun partyItemRoutine(itemId: Int, slot: Int, species: Int): ByteArray {
        // Emits a routine byte by byte. c writes a 16-bit value low byte first, call emits one
        // call, farcall emits a call into another bank, and store writes one byte to a fixed
        // address.
        val code = mutableListOf<Int>()
        fun c(v: Int) { code += listOf(v and 0xFF, (v shr 8) and 0xFF) }
        fun call(v: Int) { code += 0xCD; c(v) }
        fun farcall(bank: Int, v: Int) { code += listOf(0x3E, bank, 0x21); c(v); code += 0xCF }
        fun store(value: Int, v: Long) { code += listOf(0x3E, value and 0xFF, 0xEA); c((v and 0xFFFF).toInt()) }
        // The map is re-anchored and the screen faded before the party menu is drawn.
        call(reanchorMap)
        code += 0xCD; c(party.fadeToMenu)
        // Rare Candy uses the healing-item menu text, stones the evolution one.
        store(if (itemId == RARE_CANDY) PARTYMENUACTION_HEALING_ITEM else PARTYMENUACTION_EVO_STONE,
            party.partyMenuActionText)
        // The menu cursor is one-based here, while the slot stored into curPartyMon below is
        // zero-based.
        store(slot + 1, party.partyMenuCursor)
        call(party.clearBgPalettes)
        listOf(party.loadPartyMenuGfx, party.initPartyMenuWithCancel,
            party.initPartyMenuGfx, party.writePartyMenuTilemap,
            party.placePartyMenuText).forEach { farcall(PARTY_MENU_BANK, it) }
        call(party.waitBgMap)
        // Stones load the party menu SGB layout; Rare Candy skips it.
        if (party.getSgbLayout != 0 && itemId != RARE_CANDY) {
            code += listOf(0x06, SCGB_PARTY_MENU)
            call(party.getSgbLayout)
        }
        call(party.setDefaultBgpAndObp)
        call(party.delayFrame)
        // The slot and species are stored just before the effect so that it reads the chosen mon.
        store(slot, curPartyMon)
        store(species, curPartySpecies)
        farcall(FIELD_BANK,
            (if (itemId == RARE_CANDY) party.rareCandyEffect else party.evoStoneEffect) + EFFECT_PAST_PICK)
        call(party.closeSubmenu)
        call(tm.closeText)
        // The closing byte ends the routine after the submenu and text are closed.
        code += 0xC9
        return ByteArray(code.size) { code[it].toByte() }
    }

    /** Total count of the item across its bag slots. */
    private fun quantity(g: GameCalls, cfg: Gen2Config, itemId: Int): Int {
        // Bag layout is a count byte followed by id and quantity pairs. The read covers itemsMax
        // pairs plus the count and one more byte.
        val bag = g.read(cfg.numItems, cfg.itemsMax * 2 + 2)
        // Quantities from every slot holding the id are summed; slots of 3 and 5 give 8. The count
        // byte is capped at itemsMax.
        return (0 until u8(bag, 0).coerceAtMost(cfg.itemsMax))
            .filter { u8(bag, it * 2 + 1) == itemId }
            .sumOf { u8(bag, it * 2 + 2) }
    }

    /** Tosses one of the item in game and checks that exactly one went. */
    private fun toss(
        g: GameCalls,
        cfg: Gen2Config,
        itemId: Int,
        before: Int,
        settle: () -> Boolean = { g.gbCallAt(at, SETTLE, 0, 0, 0) },
    ): Boolean {
        // The toss routine gets the bag address as its last argument. The item and an amount of 1
        // are written after the call is accepted.
        if (!g.gbCallAt(at, tossItem, 0, 0, (cfg.numItems and 0xFFFF).toInt())) return false
        g.write(curItem, byteArrayOf(itemId.toByte()))
        g.write(quantityChange, byteArrayOf(1))
        // Up to SETTLE_TRIES settle attempts, stopping at the first success. The use counts only
        // if the bag total dropped by exactly one, so a toss that took two or none fails.
        return (0 until SETTLE_TRIES).any { settle() } && quantity(g, cfg, itemId) == before - 1
    }

    fun useRepel(g: GameCalls, cfg: Gen2Config, itemId: Int): ItemUseOutcome {
        // Steps come from REPELS; the largest value, 250, still fits the one-byte counter.
        val steps = REPELS[itemId] ?: return ItemUseOutcome(ItemUseResult.FAILED)
        // A non-zero counter means a repel is still running, and nothing is tossed.
        if (g.read(repelEffect, 1)[0].toInt() != 0) return ItemUseOutcome(ItemUseResult.STILL_ACTIVE)
        val held = quantity(g, cfg, itemId)
        if (held == 0) return ItemUseOutcome(ItemUseResult.NONE_LEFT)
        if (!toss(g, cfg, itemId, held)) return ItemUseOutcome(ItemUseResult.FAILED)
        // The counter is set only after the toss was confirmed, so a failed toss leaves it
        // unchanged.
        g.write(repelEffect, byteArrayOf(steps.toByte()))
        return ItemUseOutcome(ItemUseResult.USED, steps)
    }

    /** Runs the bike or a rod; returns the queued script's bank and address. */
    fun onTheSpot(g: GameCalls, itemId: Int): Pair<Int, Int>? {
        // Rods map to consecutive field functions 4 bytes apart, so the second rod in RODS runs at
        // 0x75A5 + 4 = 0x75A9. An id outside RODS returns null.
        val function = if (itemId == BICYCLE) bikeFunction
            else oldRodEffect + (RODS.indexOf(itemId).takeIf { it >= 0 } ?: return null) * 4
        // Re-anchoring is tried up to SETTLE_TRIES times and the far call up to REANCHOR_TRIES
        // times; either running out returns null.
        if ((0 until SETTLE_TRIES).none { g.gbCallAt(at, reanchorMap, 0, 0, 0) }) return null
        if ((0 until REANCHOR_TRIES).none { g.gbCallAt(at, FARCALL, FIELD_BANK, 0, function) }) return null
        // The success flag is primed with 0xFF so that only a value of 1 written by the field
        // function counts.
        g.write(fieldMoveSucceeded, byteArrayOf(-1))
        // The select-use flag is 1 only for the bike, and it is cleared below whether or not
        // settling worked.
        g.write(usingItemWithSelect, byteArrayOf((if (itemId == BICYCLE) 1 else 0).toByte()))
        val settled = (0 until SETTLE_TRIES).any { g.gbCallAt(at, SETTLE, 0, 0, 0) }
        g.write(usingItemWithSelect, byteArrayOf(0))
        if (!settled || g.read(fieldMoveSucceeded, 1)[0].toInt() != 1) return null
        // Three bytes: the script bank, then the address low byte and high byte.
        val script = g.read(queuedScript, 3)
        return u8(script, 0) to ((u8(script, 2) shl 8) or u8(script, 1))
    }

    /**
     * Runs the registered-item handler in game for items listed in GAME_TEXT.
     */
    fun openInGame(g: GameCalls, cfg: Gen2Config, itemId: Int): ItemUseOutcome {
        if (!inGame(itemId)) return ItemUseOutcome(ItemUseResult.FAILED)
        if (itemId !in GAME_TEXT && quantity(g, cfg, itemId) == 0)
            return ItemUseOutcome(ItemUseResult.NONE_LEFT)
        if (!g.gbCallAt(at, FARCALL, USE_ITEM_BANK, 0, useRegisteredItem))
            return ItemUseOutcome(ItemUseResult.FAILED)
        g.write(curItem, byteArrayOf(itemId.toByte()))
        // GAME_TEXT items report USED, since the handler only shows their text.
        return ItemUseOutcome(if (itemId in GAME_TEXT) ItemUseResult.USED else ItemUseResult.IN_GAME)
    }

    /** Runs a field item; returns the queued script's bank and address. */
    fun fieldEffect(g: GameCalls, cfg: Gen2Config, itemId: Int): Pair<Int, Int>? {
        // Only items listed in ITEM_POCKET_FIELD have their bag count checked before running.
        if (itemId in ITEM_POCKET_FIELD && quantity(g, cfg, itemId) == 0) return null
        if (!g.gbCallAt(at, FARCALL, USE_ITEM_BANK, 0, useRegisteredItem)) return null
        g.write(curItem, byteArrayOf(itemId.toByte()))
        // The success flag is cleared so that a stale 1 from an earlier use cannot count.
        g.write(fieldMoveSucceeded, byteArrayOf(0))
        if ((0 until REANCHOR_TRIES).none { g.gbCallAt(at, SETTLE, 0, 0, 0) }) return null
        // Any value other than 1 after settling means the field effect did not happen, and no
        // script is returned.
        if (g.read(fieldMoveSucceeded, 1)[0].toInt() != 1) return null
        val script = g.read(queuedScript, 3)
        return u8(script, 0) to ((u8(script, 2) shl 8) or u8(script, 1))
    }

    /**
     * Dispatches TMs and HMs to teach and Rare Candy and stones to levelOrStone. All other slot
     * items are applied by writing the party struct directly after one item is tossed.
     */
    fun useOn(g: GameCalls, cfg: Gen2Config, itemId: Int, target: PartyTarget, moveIndex: Int): ItemUseOutcome {
        if (!picksMon(itemId)) return ItemUseOutcome(ItemUseResult.FAILED)
        if (itemId in TM_ITEMS) return teach(g, cfg, itemId, target, moveIndex)
        if (itemId == RARE_CANDY || itemId in STONES) return levelOrStone(g, cfg, itemId, target)
        val party = party(g, cfg)
        val slot = target.slot
        if (slot !in 0 until party.count ||
            gen2MonKey(party.mons, slot * MON_SIZE) != target.personality)
            return ItemUseOutcome(ItemUseResult.PARTY_CHANGED)
        if (verdict(g, party, slot, itemId) != SlotVerdict.OK)
            return ItemUseOutcome(ItemUseResult.NO_EFFECT)
        // Single-move PP items and PP Up also need moveIndex to point at a move their list marks
        // usable.
        if (itemId in PP_ONE_MOVE && ppMoves(g, party, slot).getOrNull(moveIndex) != true)
            return ItemUseOutcome(ItemUseResult.NO_EFFECT)
        if (itemId == PP_UP && ppUpMoves(party, slot).getOrNull(moveIndex) != true)
            return ItemUseOutcome(ItemUseResult.NO_EFFECT)
        val mon = slot * MON_SIZE
        // Vitamins use the used-item happiness kind, while BITTER items have their own kinds.
        // Other items leave happiness unchanged.
        val happinessKind = if (itemId in VITAMINS) HAPPINESS_USEDITEM else BITTER[itemId]
        // Happiness and the heal amount are read before the toss, so a missing ROM row fails
        // without using up the item.
        val happiness = if (happinessKind != null)
            happinessChange(g, happinessKind, u8(party.mons, mon + HAPPINESS))
                ?: return ItemUseOutcome(ItemUseResult.FAILED)
        else null
        val heal = if (itemId in HP_ITEMS || itemId in BITTER_HP)
            hpAmount(g, itemId) ?: return ItemUseOutcome(ItemUseResult.FAILED)
        else 0
        // Only the bag count is checked here, since TMs were sent to teach above.
        val held = quantity(g, cfg, itemId)
        if (held == 0) return ItemUseOutcome(ItemUseResult.NONE_LEFT)
        val vitamin = itemId in VITAMINS
        // Vitamins settle the toss by running the stat routine in game.
        val tossed = if (!vitamin) toss(g, cfg, itemId, held)
            else toss(g, cfg, itemId, held) {
                g.gbCallAt(at, routine, 0, 0, 0).also { ok ->
                    if (ok) {
                        g.write(routine.toLong(), vitaminRoutine())
                        g.write(curPartySpecies, byteArrayOf(party.species[slot]))
                        g.write(curPartyMon, byteArrayOf(slot.toByte()))
                    }
                }
            }
        // From here on every write uses the party snapshot taken before the toss.
        if (!tossed) return ItemUseOutcome(ItemUseResult.FAILED)
        val base = cfg.partyMons + mon
        val hp = be16(party.mons, mon + HP)
        val maxHp = be16(party.mons, mon + MAX_HP)
        fun writeHp(value: Int) = g.write(base + HP, byteArrayOf((value shr 8).toByte(), value.toByte()))
        when {
            // Revive restores half of max HP, 57 giving 28; the other revive items restore it
            // fully.
            itemId in REVIVES || itemId == REVIVAL_HERB -> writeHp(if (itemId == REVIVE) maxHp shr 1 else maxHp)
            itemId in VITAMINS -> {
                val col = VITAMINS.getValue(itemId) + STAT_EXP
                // Adds VITAMIN_STEP to the stat-exp byte checked by verdict. A byte at 95 becomes
                // 105, and verdict then refuses further use.
                g.write(base + col, byteArrayOf((u8(party.mons, mon + col) + VITAMIN_STEP).toByte()))
            }
            itemId == PP_UP -> {
                val move = u8(party.mons, mon + MOVES + moveIndex)
                // A failed base read gives 0, which adds no extra PP.
                val basePp = g.rom(moves + (move - 1).toLong() * MOVE_LENGTH + MOVE_PP, 1)?.let { u8(it, 0) } ?: 0
                // Adds one PP Up and the bonus PP together. PP byte 0x23 (35 PP, no Ups) with base
                // 35 becomes 0x23 + 0x40 + 7 = 0x6A, which is one Up and 42 PP.
                g.write(base + PP + moveIndex, byteArrayOf(
                    (u8(party.mons, mon + PP + moveIndex) + PP_UP_ONE + min(basePp / 5, 7)).toByte()))
            }
            itemId == FULL_RESTORE -> {
                if (hp < maxHp) writeHp(maxHp)
                // Two status bytes are cleared here, but only one for the plain status items.
                g.write(base + STATUS, byteArrayOf(0, 0))
            }
            // Healing is capped at max HP: 30 HP plus 20 with a maximum of 45 gives 45.
            itemId in HP_ITEMS || itemId in BITTER_HP -> writeHp(min(hp + heal, maxHp))
            itemId in STATUS_ITEMS || itemId == HEAL_POWDER -> g.write(base + STATUS, byteArrayOf(0))
            else -> {
                // Only PP items remain here: one picked move, or all four moves.
                val amount = PP_ONE_MOVE[itemId] ?: PP_ALL_MOVES.getValue(itemId)
                val picked = if (itemId in PP_ONE_MOVE) listOf(moveIndex) else (0 until 4).toList()
                for (n in picked) {
                    val move = u8(party.mons, mon + MOVES + n)
                    val ppByte = u8(party.mons, mon + PP + n)
                    // The maximum already includes the PP Up bonus. Empty slots and moves already
                    // at full PP are skipped below.
                    var restored = maxPp(g, move, ppByte)
                    if (move == 0) continue
                    val pp = ppByte and PP_MASK
                    if (pp >= restored) continue
                    // For PP byte 0x45 (one Up, 5 PP) and base 10 the maximum is 12, so restoring
                    // 10 gives min(15, 12) = 12, which is written as 0x4C.
                    if (amount != ALL) restored = min(pp + amount, restored)
                    // The PP Up bits are kept and only the low six bits are replaced.
                    g.write(base + PP + n, byteArrayOf((ppByte and PP_UP_MASK or restored).toByte()))
                }
            }
        }
        // Happiness is written after the item effect, using the value computed from the snapshot.
        if (happiness != null) g.write(base + HAPPINESS, byteArrayOf(happiness.toByte()))
        // The result of this last settle loop does not change the returned outcome.
        if (vitamin) {
            // Let the queued vitamin routine finish.
            (0 until SETTLE_TRIES).any { g.gbCallAt(at, SETTLE, 0, 0, 0) }
        }
        return ItemUseOutcome(ItemUseResult.USED)
    }

    /** New happiness after a change of the given kind; the table row has one
     *  delta per happiness band, deltas of 100 and above are negative bytes. */
    private fun happinessChange(g: GameCalls, kind: Int, now: Int): Int? {
        // Rows are three bytes and the kinds are numbered from 1.
        val row = g.rom(happinessChanges + (kind - 1) * 3L, 3) ?: return null
        // Happiness bands are below 100, 100 to 199, and 200 and up.
        val column = when {
            now < 100 -> 0
            now >= 200 -> 2
            else -> 1
        }
        val delta = u8(row, column)
        // Deltas of 100 or more are read as negative bytes. With happiness 150 and delta 251 the
        // result is 150 - 5 = 145. The result is clamped to 0..255.
        return if (delta >= 100) max(now + delta - 256, 0) else min(now + delta, 255)
    }

    /**
     * Routine scheduled during a vitamin toss: two far calls into FIELD_BANK, first the
     * stat-booster parameters and then the stat update, followed by the closing byte.
     */
    fun vitaminRoutine(): ByteArray {
        val code = mutableListOf<Int>()
        fun c(v: Int) { code += listOf(v and 0xFF, (v shr 8) and 0xFF) }
        fun farcall(bank: Int, v: Int) { code += listOf(0x3E, bank, 0x21); c(v); code += 0xCF }
        farcall(FIELD_BANK, statBoosterParams)
        farcall(FIELD_BANK, updateStatsAfterItem)
        code += 0xC9
        return ByteArray(code.size) { code[it].toByte() }
    }

    /**
     * One party snapshot; species and mons always hold all six slots, while count says how many
     * are real.
     */
    private class Party(val count: Int, val species: ByteArray, val mons: ByteArray)

    companion object {
        const val BICYCLE = 0x07
        const val FULL_RESTORE = 0x0E
        const val PP_UP = 0x3E
        const val RARE_CANDY = 0x20
        const val REVIVE = 0x27
        const val ROUTINE = 0xC000

        /** PP restore amount meaning "to full". */
        private const val ALL = -1
        /**
         * Stride of one species in the base data table; the learnset bytes start at BASE_TMHM
         * inside it.
         */
        private const val BASE_DATA_SIZE = 0x20
        private const val BASE_TMHM = 0x18
        private const val EFFECT_PAST_PICK = 0x08
        /**
         * Species value in the party species list that marks an egg.
         */
        private const val EGG = 0xFD
        private const val EVERSTONE = 0x70
        private const val EVOLVE_ITEM = 2
        private const val EVOLVE_STAT = 5
        private const val EVOS_BANK = 0x10
        private const val EVOS_MAX = 24
        private const val FARCALL = 0x08
        private const val FIELD_BANK = 0x03
        private const val HAPPINESS = 0x1B
        private const val HAPPINESS_USEDITEM = 2
        private const val HEAL_POWDER = 0x7B
        private const val HELD_ITEM = 1
        private const val HM_COUNT = 7
        private const val HP = 0x22
        private const val LAST_SPECIES = 0xFB
        private const val LEVEL = 31
        private const val MAX_HP = 0x24
        private const val MAX_LEVEL = 100
        /**
         * Stride of one party struct; every field offset below is relative to its start.
         */
        private const val MON_SIZE = 0x30
        private const val MOVES = 2
        private const val MOVE_LENGTH = 7
        private const val MOVE_PP = 5
        private const val PARTYMENUACTION_EVO_STONE = 5
        private const val PARTYMENUACTION_HEALING_ITEM = 1
        private const val PARTY_MAX = 6
        private const val PARTY_MENU_BANK = 0x14
        private const val PP = 0x17
        /**
         * The PP byte keeps current PP in its low six bits and the PP Up count in its top two
         * bits; PP_UP_ONE adds one Up.
         */
        private const val PP_MASK = 0x3F
        private const val PP_UP_MASK = 0xC0
        private const val PP_UP_ONE = 0x40
        private const val REANCHOR_TRIES = 12
        private const val REVIVAL_HERB = 0x7C
        private const val SCGB_PARTY_MENU = 0x0A
        private const val SETTLE = 0x15
        private const val SETTLE_TRIES = 6
        private const val SKETCH = 0xA6
        private const val STATUS = 0x20
        private const val STAT_EXP = 0x0B
        private const val USE_ITEM_BANK = 0x04
        private const val VITAMIN_CAP = 100
        private const val VITAMIN_STEP = 10

        val RODS: List<Int> = listOf(0x3A, 0x3B, 0x3D)
        val REVIVES: Set<Int> = setOf(0x27, 0x28)
        val HP_ITEMS: Set<Int> = setOf(0x0F, 0x10, 0x11, 0x12, 0x2E, 0x2F, 0x30, 0x48, 0xAD, 0xAE, 0x72, 0x8B)
        val STATUS_ITEMS: Set<Int> = setOf(0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x26, 0x4A, 0x4E, 0x4F, 0x50, 0x54, 0x6D)
        /** Item id to PP restored on one move. */
        val PP_ONE_MOVE: Map<Int, Int> = mapOf(0x3F to 10, 0x40 to ALL, 0x96 to 5)
        /** Item id to PP restored on every move. */
        val PP_ALL_MOVES: Map<Int, Int> = mapOf(0x41 to 10, 0x15 to ALL)
        /** Item id to repel steps. */
        val REPELS: Map<Int, Int> = mapOf(0x14 to 100, 0x2A to 200, 0x2B to 250)
        /**
         * 57 ids in TM/HM order, with two ids skipped; a position in this list is the index used
         * for the pocket count and the learnset bit.
         */
        val TM_ITEMS: List<Int> = (0xBF..0xF9).filter { it != 0xC3 && it != 0xDC }
        val STONES: Set<Int> = setOf(0x08, 0x16, 0x17, 0x18, 0x22, 0xA9)
        /** Item id to stat exp column. */
        val VITAMINS: Map<Int, Int> = mapOf(0x1A to 0, 0x1B to 2, 0x1C to 4, 0x1D to 6, 0x1F to 8)
        /** Item id to happiness change kind. */
        val BITTER: Map<Int, Int> = mapOf(0x79 to 15, 0x7A to 16, 0x7B to 15, 0x7C to 17)
        private val BITTER_HP: Set<Int> = setOf(0x79, 0x7A)
        val GAME_TEXT: Set<Int> = setOf(0x36, 0x74)
        val GAME_FIELD: Set<Int> = setOf(0x13, 0x9C, 0x37, 0xAF, 0x7F, 0x85)
        /**
         * Field items whose bag count is checked before use; the other GAME_FIELD items are run
         * without a count check.
         */
        private val ITEM_POCKET_FIELD: Set<Int> = setOf(0x13, 0x9C)

        /** Flat ROM offset of a banked address. */
        fun romOff(bank: Int, addr: Int): Long =
            if (bank == 0) addr.toLong() else (addr - 0x4000) + bank * 0x4000L
    }
}
