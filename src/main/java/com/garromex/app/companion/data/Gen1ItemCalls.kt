/*
 * Decides which party members a bag item can be used on, then applies it by reading and writing
 * game memory and calling game routines through GameCalls. codeMatches checks ROM bytes at listed
 * offsets before anything else relies on those addresses. targets builds a verdict and a move list
 * for each party slot, and use sends the chosen item to teach, playOn, useOn, useBike, openInGame
 * or useRepel. The handlers that take a target first re-read the party and compare the slot's key,
 * so a party changed since targets was built is caught. Bag removal goes through the game's own
 * routine, followed by settle and a quantity check.
 */
package com.garromex.app.companion.data

/** Bag item use for a generation-1 game, run through the game's own item routines. */
class Gen1ItemCalls(
    val at: Int,
    val removeItem: Int,
    val addItem: Int = removeItem + 0x14,
    val ret: Int,
    val whichPokemon: Long,
    val itemQuantity: Long,
    val numBagItems: Long,
    val partyCount: Long,
    val repelSteps: Long,
    val pikachu: Gen1PikachuItems? = null,
    val machines: Gen1Machines,
    val bike: Gen1Bike,
    val game: Gen1GameUse,
    /** ROM offsets and the hex bytes that must be found there. */
    val signatures: List<Pair<Long, String>>,
) : GbBagUse {
    /**
     * Each hex text is split into two-digit bytes, so six digits give three bytes; a null ROM read
     * counts as a mismatch, and the game's own signatures must match too.
     */
    override fun codeMatches(rom: (Long, Int) -> ByteArray?) = signatures.all { (offset, text) ->
        val expect = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        rom(offset, expect.size)?.contentEquals(expect) == true
    } && game.codeMatches(rom)

    /**
     * True for every item that some handler below covers; tmIndex covers both TMs and HMs.
     */
    override fun usable(itemId: Int) =
        inGame(itemId) || itemId in PICKED ||
            itemId in HP_ITEMS || itemId in STATUS_ITEMS || itemId == FULL_RESTORE || itemId in REVIVES ||
            itemId in PP_ONE_MOVE || itemId in PP_ALL_MOVES ||
            itemId == PP_UP || itemId in REPELS || tmIndex(itemId) >= 0 ||
            itemId == BICYCLE

    /**
     * In-game items, repels and the bicycle are usable but take no party target.
     */
    override fun picksMon(itemId: Int) =
        usable(itemId) && itemId !in REPELS && itemId != BICYCLE && !inGame(itemId)

    /**
     * Only Ethers, PP Up and TMs/HMs need the caller to name one of the four move slots.
     */
    override fun picksMove(itemId: Int) =
        itemId in PP_ONE_MOVE || itemId == PP_UP || tmIndex(itemId) >= 0

    override fun inGame(itemId: Int) = itemId in IN_GAME

    /**
     * The party records start 8 bytes past the count address.
     */
    private val partyMons get() = partyCount + 8

    /**
     * OT names follow all PARTY_MAX records, 6 * 44 = 264 bytes after partyMons, at NAME_LENGTH
     * bytes per slot.
     */
    private val partyOt get() = partyMons + PARTY_MAX * MON_SIZE

    private fun party(g: GameCalls): Party {
        // The count is clamped to 6 so a bad byte cannot send slot loops past the 264 bytes read.
        val n = minOf(u8(g.read(partyCount, 1), 0), PARTY_MAX)
        return Party(n, g.read(partyMons, PARTY_MAX * MON_SIZE))
    }

    /**
     * Big-endian: bytes 0x01, 0x2C give 300.
     */
    private fun be16(b: ByteArray, o: Int) = (u8(b, o) shl 8) or u8(b, o + 1)

    private fun u8(b: ByteArray, o: Int) = b[o].toInt() and 0xFF

    /**
     * Move ids start at 1, so move m's record starts at MOVES_TABLE + (m - 1) * 6, and its PP is
     * byte 5 of that record. Move 3 gives 0x38011. A failed ROM read gives 0.
     */
    private fun basePp(g: GameCalls, move: Int): Int {
        val bytes = g.rom((move - 1).toLong() * MOVE_LENGTH + MOVES_TABLE + MOVE_PP, 1)
        return if (bytes != null) u8(bytes, 0) else 0
    }

    /** The top two bits of a PP byte count the PP Ups spent on the move. */
    private fun maxPp(g: GameCalls, move: Int, ppByte: Int): Int {
        val base = basePp(g, move)
        // Each PP Up adds a fifth of base PP, capped at 7. With base 35 and three PP Ups: 35 + 3 *
        // 7 = 56. With base 20: 20 + 3 * 4 = 32.
        return base + (ppByte shr 6) * minOf(base / 5, 7)
    }

    private fun ppMoves(g: GameCalls, p: Party, slot: Int): List<Boolean> {
        val base = slot * MON_SIZE
        return (0 until 4).map {
            val move = u8(p.mons, base + MOVES + it)
            val pp = u8(p.mons, base + PP + it)
            // A move qualifies when its slot is filled and its current PP (the low six bits) is
            // below the maximum.
            move != 0 && (pp and PP_MASK) < maxPp(g, move, pp)
        }
    }

    private fun ppUpMoves(p: Party, slot: Int): List<Boolean> {
        val base = slot * MON_SIZE
        return (0 until 4).map {
            // A raw byte below 0xC0 means the top two bits are not both set, so fewer than three
            // PP Ups are spent.
            u8(p.mons, base + MOVES + it) != 0 && u8(p.mons, base + PP + it) < PP_UP_MASK
        }
    }

    /**
     * The PP and revive cases come before the hp == 0 case, so PP items still work on a fainted
     * mon.
     */
    private fun verdict(g: GameCalls, p: Party, slot: Int, itemId: Int): SlotVerdict {
        val base = slot * MON_SIZE
        val hp = be16(p.mons, base + HP)
        val maxHp = be16(p.mons, base + MAX_HP)
        val status = u8(p.mons, base + STATUS)
        val ok = when {
            itemId == PP_UP -> ppUpMoves(p, slot).any { it }
            itemId in PP_ONE_MOVE || itemId in PP_ALL_MOVES -> ppMoves(g, p, slot).any { it }
            itemId in REVIVES -> hp == 0
            // A fainted mon takes nothing but a revive.
            hp == 0 -> false
            itemId == FULL_RESTORE -> hp < maxHp || status != 0
            itemId in HP_ITEMS -> hp < maxHp
            else -> itemId in STATUS_ITEMS && (STATUS_ITEMS.getValue(itemId) and status) != 0
        }
        return if (ok) SlotVerdict.OK else SlotVerdict.NO_EFFECT
    }

    /**
     * Rare Candy needs a level below 100. Vitamins need the matching stat experience's high byte
     * below 100, that is, below 25600.
     */
    private fun pickedVerdict(g: GameCalls, p: Party, slot: Int, itemId: Int): SlotVerdict {
        val base = slot * MON_SIZE
        return if (itemId == RARE_CANDY) {
            if (u8(p.mons, base + LEVEL) < MAX_LEVEL) SlotVerdict.OK else SlotVerdict.NO_EFFECT
        } else if (itemId in VITAMINS) {
            // High byte of the matching stat experience.
            if (u8(p.mons, base + STAT_EXP + (itemId - VITAMINS.first) * 2) < VITAMIN_CAP)
                SlotVerdict.OK
            else SlotVerdict.NO_EFFECT
        } else if (game.evolvesWith(g, u8(p.mons, base), itemId, u8(p.mons, base + LEVEL)) &&
            pikachu?.isStarter(g, partyMons + base, partyOt + slot * NAME_LENGTH) != true)
            SlotVerdict.OK
        else SlotVerdict.NO_EFFECT
    }

    private fun tmMove(g: GameCalls, tm: Int): Int {
        // HMs sit at indices 50 to 54, right after the TMs in the same table. A failed read gives
        // move 0.
        val bytes = g.rom(machines.technicalMachines + tm, 1)
        return if (bytes != null) u8(bytes, 0) else 0
    }

    private fun tmVerdict(g: GameCalls, p: Party, slot: Int, tm: Int): SlotVerdict {
        val base = slot * MON_SIZE
        val learnset = machines.learnset(g, u8(p.mons, base)) ?: return SlotVerdict.NO_EFFECT
        val move = tmMove(g, tm)
        val known = (0 until 4).any { u8(p.mons, base + MOVES + it) == move }
        // The TM's bit is bit tm % 8 of byte tm / 8. TM index 13 reads byte 1, bit 5. A move the
        // mon already knows, or move 0, gives NO_EFFECT.
        return if (((u8(learnset, tm / 8) shr (tm % 8)) and 1) == 1 && move != 0 && !known)
            SlotVerdict.OK
        else SlotVerdict.NO_EFFECT
    }

    /** Empty while a move slot is free; otherwise which moves may be replaced (no HM moves). */
    private fun forgettable(g: GameCalls, p: Party, slot: Int): List<Boolean> {
        val moves = (0 until 4).map { u8(p.mons, slot * MON_SIZE + MOVES + it) }
        if (moves.any { it == 0 }) return emptyList()
        // The HM moves are looked up from table indices 50 to 54, so they are never offered for
        // replacement.
        val hmMoves = (NUM_TMS until NUM_TMS + NUM_HMS).map { tmMove(g, it) }.toSet()
        return moves.map { it !in hmMoves }
    }

    /**
     * Checks run in order: the item must need a target, then the bag must hold it, and only then
     * is the party read. The TM's move id is returned alongside the slots.
     */
    override fun targets(g: GameCalls, itemId: Int): PartyTargets {
        if (!picksMon(itemId)) return PartyTargets(ItemUseResult.FAILED)
        if (bagSlot(g, itemId) < 0) return PartyTargets(ItemUseResult.NONE_LEFT)
        val p = party(g)
        val tm = tmIndex(itemId)
        val move = if (tm >= 0) tmMove(g, tm) else 0
        return PartyTargets(
            ItemUseResult.USED,
            List(p.count) { slot ->
                PartyTarget(
                    slot,
                    gen1MonKey(p.mons, slot * MON_SIZE),
                    0,
                    when {
                        tm >= 0 -> tmVerdict(g, p, slot, tm)
                        itemId in PICKED -> pickedVerdict(g, p, slot, itemId)
                        else -> verdict(g, p, slot, itemId)
                    },
                    when {
                        tm >= 0 -> forgettable(g, p, slot)
                        // Elixirs get no move list because they restore all four moves.
                        itemId in PP_ONE_MOVE -> ppMoves(g, p, slot)
                        itemId == PP_UP -> ppUpMoves(p, slot)
                        else -> emptyList()
                    },
                )
            },
            move,
        )
    }

    private fun bagSlot(g: GameCalls, itemId: Int): Int {
        // 42 bytes covers the count byte plus BAG_MAX (id, quantity) pairs. Entry i's id is at 1 +
        // 2i and its quantity right after it.
        val pocket = g.read(numBagItems, 42)
        val count = minOf(u8(pocket, 0), BAG_MAX)
        for (i in 0 until count)
            // Entries with quantity 0 are skipped, so they count as absent.
            if (u8(pocket, 1 + i * 2) == itemId && u8(pocket, 2 + i * 2) > 0) return i
        return -1
    }

    private fun quantity(g: GameCalls, itemId: Int): Int {
        val pocket = g.read(numBagItems, 42)
        val count = minOf(u8(pocket, 0), BAG_MAX)
        // Duplicate entries of one id are summed, so the before/after check in remove sees the
        // whole stock.
        return (0 until count)
            .filter { u8(pocket, 1 + it * 2) == itemId }
            .sumOf { u8(pocket, 2 + it * 2) }
    }

    /** Takes exactly one off the bag through the game's routine, then checks the bag. */
    private fun remove(g: GameCalls, itemId: Int): Boolean {
        val slot = bagSlot(g, itemId).takeIf { it >= 0 } ?: return false
        val before = quantity(g, itemId)
        // Only the low 16 bits of the bag address are passed. The slot and a count of one are
        // written after the call is set up and before settle runs it.
        if (!g.gbCallAt(at, removeItem, 0, 0, (numBagItems and 0xFFFFL).toInt())) return false
        g.write(whichPokemon, byteArrayOf(slot.toByte()))
        g.write(itemQuantity, byteArrayOf(1))
        if (!settle(g)) return false
        // Succeeds only if exactly one unit left the bag.
        return quantity(g, itemId) == before - 1
    }

    override fun use(g: GameCalls, itemId: Int, target: PartyTarget?, moveIndex: Int): ItemUseOutcome =
        if (target != null) {
            // With a target, TMs/HMs are taught, PICKED items go to the game's routine, and
            // everything else is applied directly.
            when {
                tmIndex(itemId) >= 0 -> teach(g, itemId, target, moveIndex)
                itemId in PICKED -> playOn(g, itemId, target)
                else -> useOn(g, itemId, target, moveIndex)
            }
        } else when {
            itemId == BICYCLE -> useBike(g)
            inGame(itemId) -> openInGame(g, itemId)
            else -> useRepel(g, itemId)
        }

    fun useRepel(g: GameCalls, itemId: Int): ItemUseOutcome {
        val steps = REPELS[itemId] ?: return ItemUseOutcome(ItemUseResult.FAILED)
        if (bagSlot(g, itemId) < 0) return ItemUseOutcome(ItemUseResult.NONE_LEFT)
        if (!remove(g, itemId)) return ItemUseOutcome(ItemUseResult.FAILED)
        // Every step count in REPELS fits in one byte. The count is also returned to the caller.
        g.write(repelSteps, byteArrayOf(steps.toByte()))
        return ItemUseOutcome(ItemUseResult.USED, steps)
    }

    /** Lets the game run back to the return address, a few tries at most. */
    private fun settle(g: GameCalls) = (0 until SETTLE_TRIES).any { g.gbCallAt(at, ret, 0, 0, 0) }

    /** TMs are used up; HMs stay in the bag. */
    fun teach(g: GameCalls, itemId: Int, target: PartyTarget, moveIndex: Int): ItemUseOutcome {
        val index = tmIndex(itemId)
        if (index < 0) return ItemUseOutcome(ItemUseResult.FAILED)
        // The party is re-read and the slot key compared, so a slot that changed since targets
        // gives PARTY_CHANGED.
        val p = party(g)
        if (target.slot !in 0 until p.count ||
            gen1MonKey(p.mons, target.slot * MON_SIZE) != target.personality)
            return ItemUseOutcome(ItemUseResult.PARTY_CHANGED)
        if (tmVerdict(g, p, target.slot, index) != SlotVerdict.OK)
            return ItemUseOutcome(ItemUseResult.NO_EFFECT)
        val forget = forgettable(g, p, target.slot)
        // When all four slots are full, moveIndex must name a slot that holds a non-HM move; an
        // out-of-range index counts as false.
        if (forget.isNotEmpty() && forget.getOrElse(moveIndex) { false } != true)
            return ItemUseOutcome(ItemUseResult.NO_EFFECT)
        val move = tmMove(g, index)
        val pp = basePp(g, move)
        if (pp <= 0) return ItemUseOutcome(ItemUseResult.FAILED)

        val base = target.slot * MON_SIZE
        val ot = partyOt + target.slot * NAME_LENGTH
        val pikachuChange = itemId.takeIf {
            pikachu?.isStarter(g, partyMons + base, ot) == true
        }?.let { pikachu!!.change(g, 5) ?: return ItemUseOutcome(ItemUseResult.FAILED) }
        if (bagSlot(g, itemId) < 0) return ItemUseOutcome(ItemUseResult.NONE_LEFT)

        if (index < NUM_TMS) {
            // Indices below NUM_TMS are TMs and are removed. HMs only let the game settle.
            if (!remove(g, itemId)) return ItemUseOutcome(ItemUseResult.FAILED)
        } else if (!settle(g)) {
            return ItemUseOutcome(ItemUseResult.FAILED)
        }

        // An empty move slot is filled first; otherwise the chosen move is replaced.
        val slot = (0 until 4).firstOrNull { u8(p.mons, base + MOVES + it) == 0 } ?: moveIndex
        g.write(partyMons + base + MOVES + slot, byteArrayOf(move.toByte()))
        // Base PP is written with no PP Up bits, so the new move starts with none spent.
        g.write(partyMons + base + PP + slot, byteArrayOf(pp.toByte()))

        // The starter's change is applied only after the move is written; the two listed TMs also
        // call glad.
        if (pikachuChange != null) {
            pikachu!!.apply(g, pikachuChange)
            if (itemId == TM_THUNDERBOLT || itemId == TM_THUNDER) pikachu.glad(g)
        }
        return ItemUseOutcome(ItemUseResult.USED)
    }

    /**
     * The bicycle is never taken from the bag; only its presence is checked.
     */
    fun useBike(g: GameCalls): ItemUseOutcome {
        if (bagSlot(g, BICYCLE) < 0) return ItemUseOutcome(ItemUseResult.NONE_LEFT)
        // 0 walking, 1 riding, 2 surfing.
        val mode = u8(g.read(bike.walkBikeSurfState, 1), 0)
        val riding = mode == 1
        if (mode == 2) return ItemUseOutcome(ItemUseResult.FAILED)
        // Getting off is refused while bit ALWAYS_ON_BIKE of the status flags is set.
        if (riding && ((u8(g.read(bike.statusFlags6, 1), 0) shr ALWAYS_ON_BIKE) and 1) == 1)
            return ItemUseOutcome(ItemUseResult.FAILED)
        // Getting on also needs bike.allowed.
        if (!riding && !bike.allowed(g)) return ItemUseOutcome(ItemUseResult.FAILED)
        if (!g.gbCallAt(at, bike.playDefaultMusic, 0, 0, 0)) return ItemUseOutcome(ItemUseResult.FAILED)
        g.write(bike.walkBikeSurfState, byteArrayOf((if (riding) 0 else 1).toByte()))
        // Getting off resets the pikachu helper's spawn state to 0.
        if (riding) pikachu?.let { g.write(it.spawnState, byteArrayOf(0)) }
        // The sprite load is retried up to six times. The first call that succeeds is followed by
        // settle, which decides the result.
        repeat(SETTLE_TRIES) {
            if (g.gbCallAt(at, bike.loadPlayerSpriteGraphics, 0, 0, 0))
                return if (settle(g)) ItemUseOutcome(ItemUseResult.USED)
                else ItemUseOutcome(ItemUseResult.FAILED)
        }
        return ItemUseOutcome(ItemUseResult.FAILED)
    }

    fun openInGame(g: GameCalls, itemId: Int): ItemUseOutcome {
        val slot = bagSlot(g, itemId).takeIf { it >= 0 } ?: return ItemUseOutcome(ItemUseResult.NONE_LEFT)
        // game.routine picks the function to call and the parameter bytes written after the call
        // is set up. The bag is not reduced here.
        val (callFn, param) = game.routine(itemId, slot, whichPokemon, bike.statusFlags6)
        if (!g.gbCallAt(at, callFn, 0, 0, 0)) return ItemUseOutcome(ItemUseResult.FAILED)
        g.write(0xDF1AL, param)
        return ItemUseOutcome(ItemUseResult.USED)
    }

    /**
     * Uses the same party and verdict checks as teach, then passes the party slot and species to
     * game.routine. The result is USING_IN_GAME because the game's routine finishes the use.
     */
    fun playOn(g: GameCalls, itemId: Int, target: PartyTarget): ItemUseOutcome {
        if (itemId !in PICKED) return ItemUseOutcome(ItemUseResult.FAILED)
        val p = party(g)
        if (target.slot !in 0 until p.count ||
            gen1MonKey(p.mons, target.slot * MON_SIZE) != target.personality)
            return ItemUseOutcome(ItemUseResult.PARTY_CHANGED)
        if (pickedVerdict(g, p, target.slot, itemId) != SlotVerdict.OK)
            return ItemUseOutcome(ItemUseResult.NO_EFFECT)
        val slot = bagSlot(g, itemId).takeIf { it >= 0 } ?: return ItemUseOutcome(ItemUseResult.NONE_LEFT)
        val (callFn, param) = game.routine(
            itemId, slot, whichPokemon, bike.statusFlags6,
            target.slot, u8(p.mons, target.slot * MON_SIZE),
        )
        if (!g.gbCallAt(at, callFn, 0, 0, 0)) return ItemUseOutcome(ItemUseResult.FAILED)
        g.write(0xDF1AL, param)
        return ItemUseOutcome(ItemUseResult.USING_IN_GAME)
    }

    fun useOn(
        g: GameCalls,
        itemId: Int,
        target: PartyTarget,
        moveIndex: Int,
    ): ItemUseOutcome {
        // Ether and PP Up also require moveIndex to name a slot their own lists allow.
        if (!picksMon(itemId)) return ItemUseOutcome(ItemUseResult.FAILED)
        val p = party(g)
        fun writeHp(mon: Long, hp: Int) = g.write(mon + HP, byteArrayOf((hp shr 8).toByte(), hp.toByte()))
        if (target.slot !in 0 until p.count ||
            gen1MonKey(p.mons, target.slot * MON_SIZE) != target.personality)
            return ItemUseOutcome(ItemUseResult.PARTY_CHANGED)
        if (verdict(g, p, target.slot, itemId) != SlotVerdict.OK)
            return ItemUseOutcome(ItemUseResult.NO_EFFECT)
        if (itemId in PP_ONE_MOVE && ppMoves(g, p, target.slot).getOrElse(moveIndex) { false } != true)
            return ItemUseOutcome(ItemUseResult.NO_EFFECT)
        if (itemId == PP_UP && ppUpMoves(p, target.slot).getOrElse(moveIndex) { false } != true)
            return ItemUseOutcome(ItemUseResult.NO_EFFECT)

        val base = target.slot * MON_SIZE
        val pikachu = pikachu?.takeIf {
            it.isStarter(g, partyMons + base, partyOt + target.slot * NAME_LENGTH)
        }
        // The offer covers only item ids up to CALCIUM (39). Of the items that reach here, that
        // means FULL_RESTORE, HP items 0x11 to 0x14, and status items 11 to 15.
        val offer = if (pikachu != null && itemId <= CALCIUM)
            pikachu.change(g, 2) ?: return ItemUseOutcome(ItemUseResult.FAILED)
        else null

        if (bagSlot(g, itemId) < 0) return ItemUseOutcome(ItemUseResult.NONE_LEFT)

        if (!remove(g, itemId)) return ItemUseOutcome(ItemUseResult.FAILED)

        val mon = partyMons + base
        // HP and max HP come from the party snapshot read before remove.
        val hp = be16(p.mons, base + HP)
        val maxHp = be16(p.mons, base + MAX_HP)
        if (itemId in REVIVES) {
            // REVIVE restores half of max HP (45 gives 22); the other revive restores it all.
            writeHp(mon, if (itemId == REVIVE) maxHp shr 1 else maxHp)
            pikachu?.respawn(g)
        } else if (itemId == PP_UP) {
            val basePp = basePp(g, u8(p.mons, base + MOVES + moveIndex))
            // Adds one PP Up and raises current PP by the same amount maxPp adds. Base 35 with
            // byte 0x23 becomes 0x6A: one PP Up, 42 PP.
            g.write(mon + PP + moveIndex, byteArrayOf(
                (u8(p.mons, base + PP + moveIndex) + PP_UP_ONE + minOf(basePp / 5, 7)).toByte()))
        } else if (itemId == FULL_RESTORE) {
            if (hp < maxHp) writeHp(mon, maxHp)
            // Status is cleared even when HP was already full.
            g.write(mon + STATUS, byteArrayOf(0))
        } else if (itemId in HP_ITEMS) {
            val heal = HP_ITEMS.getValue(itemId)
            // Item 0x13 heals 50: HP 30 of 60 becomes 60, not 80.
            writeHp(mon, if (heal != ALL) minOf(hp + heal, maxHp) else maxHp)
        } else if (itemId in STATUS_ITEMS) {
            g.write(mon + STATUS, byteArrayOf(0))
        } else {
            // Ether names one move; Elixir restores all four.
            val gain = PP_ONE_MOVE[itemId] ?: PP_ALL_MOVES.getValue(itemId)
            val moves = if (itemId in PP_ONE_MOVE) listOf(moveIndex) else (0 until 4).toList()
            for (i in moves) {
                val move = u8(p.mons, base + MOVES + i)
                val pp = u8(p.mons, base + PP + i)
                val max = maxPp(g, move, pp)
                if (move != 0 && (pp and PP_MASK) < max) {
                    val to = if (gain == ALL) max
                             else minOf((pp and PP_MASK) + gain, max)
                    // Keep the PP Up count in the top bits.
                    g.write(mon + PP + i, byteArrayOf(((pp and PP_UP_MASK) or to).toByte()))
                }
            }
        }

        // The starter's change is applied only after the item has been removed and its effect
        // written.
        if (offer != null && pikachu != null) pikachu.apply(g, offer)

        return ItemUseOutcome(ItemUseResult.USED)
    }

    /**
     * count is already clamped to PARTY_MAX; mons holds all six records whatever the count.
     */
    private class Party(val count: Int, val mons: ByteArray)

    companion object {
        /** Heals or restores to the maximum. */
        private const val ALL = -1
        /** Bit of the status flags that keeps the player on the bike. */
        private const val ALWAYS_ON_BIKE = 0x05
        /**
         * BAG_MAX bounds the bag loops to the pairs inside the 42-byte read.
         */
        private const val BAG_MAX = 20
        const val BICYCLE = 0x06
        private const val CALCIUM = 0x27
        const val FULL_RESTORE = 0x10
        private const val HM01 = 0xC4
        private const val HP = 0x01
        private const val LEVEL = 0x21
        private const val MAX_HP = 0x22
        private const val MAX_LEVEL = 100
        /**
         * Size of one party record; the offsets below are positions inside it.
         */
        private const val MON_SIZE = 44
        private const val MOVES = 8
        private const val MOVES_TABLE = 0x38000L
        private const val MOVE_LENGTH = 6
        private const val MOVE_PP = 5
        private const val NAME_LENGTH = 11
        private const val NUM_HMS = 5
        private const val NUM_TMS = 50
        private const val PARTY_MAX = 6
        private const val PP = 0x1D
        /**
         * The low six bits are current PP, the top two count PP Ups, and PP_UP_ONE is one step of
         * that count.
         */
        private const val PP_MASK = 0x3F
        const val PP_UP = 0x4F
        private const val PP_UP_MASK = 0xC0
        private const val PP_UP_ONE = 0x40
        const val RARE_CANDY = 0x28
        const val REVIVE = 0x35
        private const val SETTLE_TRIES = 6
        private const val STATUS = 0x04
        private const val STAT_EXP = 0x11
        /**
         * HM ids 196 to 200 come before TM ids 201 to 250, but tmIndex places HMs after TMs.
         */
        private const val TM01 = 201
        private const val TM_THUNDER = 225
        private const val TM_THUNDERBOLT = 224
        private const val VITAMIN_CAP = 100

        val REVIVES = setOf(REVIVE, 54)

        /** HP each item heals; [ALL] heals to full. */
        val HP_ITEMS = mapOf(
            0x11 to ALL,
            0x12 to 200,
            0x13 to 50,
            0x14 to 20,
            0x3C to 50,
            0x3D to 60,
            0x3E to 80,
        )

        /** Status bits each item cures. */
        val STATUS_ITEMS = mapOf(
            11 to 8,
            12 to 16,
            13 to 32,
            14 to 7,
            15 to 64,
            52 to 255,
        )

        val PP_ONE_MOVE = mapOf(0x50 to 10, 0x51 to ALL)

        val PP_ALL_MOVES = mapOf(0x52 to 10, 0x53 to ALL)

        /** Items the game itself takes over once used. */
        val IN_GAME = setOf(29, 76, 77, 78)

        /**
         * Ids 35 to 39, in the same order as the stat experience pairs.
         */
        val VITAMINS = 35..CALCIUM

        val STONES = setOf(10, 32, 33, 34, 47)

        /** Items used through the game's own routine on a chosen mon. */
        val PICKED = STONES + VITAMINS + RARE_CANDY

        /** Steps each repel lasts. */
        val REPELS = mapOf(30 to 100, 56 to 200, 57 to 250)

        /** TMs first, then HMs after them; -1 for anything else. */
        fun tmIndex(itemId: Int) = when (itemId) {
            in TM01 until TM01 + NUM_TMS -> itemId - TM01
            in HM01 until HM01 + NUM_HMS -> NUM_TMS + itemId - HM01
            else -> -1
        }
    }
}
