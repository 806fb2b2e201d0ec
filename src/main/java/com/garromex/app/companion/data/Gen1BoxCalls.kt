/*
 * Moves mons between the Gen 1 party and the current box, and changes boxes, by having the running
 * game execute its own routines through GameCalls. Each move arms a routine with gbCallAt, writes
 * its inputs, then arms ret through settle until one attempt is accepted. Every public operation
 * first takes a State snapshot and checks the caller's slot and key against it, so a stale view
 * returns CHANGED instead of moving a different mon. After each routine the count bytes are reread
 * and compared with the snapshot, and any mismatch yields FAILED.
 */
package com.garromex.app.companion.data

/**
 * Gen 1 box moves done by calling the game's own MoveMon and
 * RemovePokemon routines.
 */
class Gen1BoxCalls(
    val at: Int,
    val bankswitch: Int,
    val moveMon: Int,
    val removePokemon: Int,
    val ret: Int,
    val setMapTextPointer: Int,
    val changeBoxEntry: Int,
    val emptyAllBoxes: Int,
    val curPartySpecies: Long,
    val whichPokemon: Long,
    val moveMonType: Long,
    val curMapTextPtr: Long,
    val partyCount: Long,
    val layout: Gen1BoxLayout,
    /** Player name and trainer id addresses; a negative id skips the starter Pikachu check. */
    val playerName: Long = -1,
    val playerId: Long = -1,
    /** ROM bytes expected at fixed addresses, as hex strings. */
    val baked: List<Pair<Long, String>>,
) : GbBoxMoves {

    /**
     * Decodes each hex string two characters per byte and compares it with the ROM at its address;
     * a ROM read that returns null fails the check, and an empty baked list passes.
     */
    override fun codeMatches(rom: (Long, Int) -> ByteArray?): Boolean =
        baked.all { (addr, hex) ->
            val want = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            rom(addr, want.size)?.contentEquals(want) ?: false
        }

    /**
     * Party mons start eight bytes after the count byte, past the six species bytes and one more
     * byte; OT names follow the six 44-byte mons, 264 bytes later. Box mons follow the count byte
     * and slots+1 species bytes at 33 bytes each, so with 20 slots the OT names begin 682 bytes
     * into the box.
     */
    private val partyMons: Long get() = partyCount + 8
    private val partyOt: Long get() = partyMons + PARTY_MAX * PARTY_MON_SIZE
    private val boxMons: Long get() = layout.activeBox + layout.monsOff
    private val boxOt: Long get() = boxMons + layout.slots * 33

    private fun u8(g: GameCalls, addr: Long): Int = g.read(addr, 1)[0].toInt() and 0xFF

    private class State(
        val partyCount: Int,
        val partySpecies: ByteArray,
        val party: ByteArray,
        val boxCount: Int,
        val box: ByteArray,
    )

    /**
     * Counts are clamped to capacity, so a bad count byte cannot push slot checks past the
     * buffers; the whole box, boxSize bytes, is read in one call.
     */
    private fun state(g: GameCalls): State {
        val c = u8(g, partyCount).coerceAtMost(PARTY_MAX)
        val b = g.read(layout.activeBox, layout.boxSize)
        return State(
            partyCount = c,
            partySpecies = g.read(partyCount + 1, PARTY_MAX),
            party = g.read(partyMons, PARTY_MAX * PARTY_MON_SIZE),
            boxCount = (b[0].toInt() and 0xFF).coerceAtMost(layout.slots),
            box = b,
        )
    }

    private fun partyKey(s: State, slot: Int) = gen1MonKey(s.party, slot * PARTY_MON_SIZE)
    private fun boxKey(s: State, slot: Int) =
        gen1MonKey(s.box, layout.monsOff + slot * 33)

    /**
     * The species list sits right after the box count byte, one byte per slot.
     */
    private fun boxSpecies(s: State, slot: Int) = s.box[1 + slot].toInt() and 0xFF

    /** True if the mon at [mon] is a Pikachu with the player's own trainer id and OT name at [ot]. */
    private fun starterPikachu(g: GameCalls, mon: Long, ot: Long): Boolean {
        // Compares bytes 12 and 13 of the mon with the player's trainer id, then the first five OT
        // name bytes with the player's name.
        if (playerId < 0 || u8(g, mon) != PIKACHU) return false
        if (!g.read(mon + 12, 2).contentEquals(g.read(playerId, 2))) return false
        return g.read(ot, 5).contentEquals(g.read(playerName, 5))
    }

    private fun call(g: GameCalls, fn: Int, slot: Int, species: Int, type: Int): Boolean {
        // Inputs are written only after the call is accepted, so a refused call leaves
        // whichPokemon, curPartySpecies and moveMonType untouched.
        if (!g.gbCallAt(at, fn, 0, 0, 0)) return false
        g.write(whichPokemon, byteArrayOf(slot.toByte()))
        g.write(curPartySpecies, byteArrayOf(species.toByte()))
        g.write(moveMonType, byteArrayOf(type.toByte()))
        return true
    }

    /** Retries a call to ret up to [tries] times; true once one is accepted. */
    private fun settle(g: GameCalls, tries: Int = 6): Boolean {
        // Returns on the first accepted attempt; if every attempt is refused the result is false.
        repeat(tries) { if (g.gbCallAt(at, ret, 0, 0, 0)) return true }
        return false
    }

    /**
     * With bit 7 of the current-box byte clear, the boxes are emptied first.
     * The map text pointer is saved and restored around the change-box call.
     */
    override fun changeBox(g: GameCalls, to: Int): BoxChangeResult {
        val curByte = u8(g, layout.curBox)
        // Bit 7 is masked off to get the box number, so 0x83 reads as box 3.
        val cur = curByte and 0x80.inv()
        if (to < 0 || to >= layout.numBoxes || cur < 0 || cur >= layout.numBoxes)
            return BoxChangeResult.FAILED
        // Asking for the current box returns CHANGED without calling anything.
        if (to == cur) return BoxChangeResult.CHANGED
        if ((curByte and 0x80) == 0) {
            // Throughout, a refused gbCallAt yields NOT_NOW because nothing was armed, while a
            // failed settle yields FAILED.
            if (!g.gbCallAt(at, bankswitch, 0, SAVE_BANK, emptyAllBoxes)) return BoxChangeResult.NOT_NOW
            if (!settle(g)) return BoxChangeResult.FAILED
        }
        val save = g.read(curMapTextPtr, 2)
        // The two-byte pointer is read little-endian: bytes 0x34, 0x12 give 0x1234.
        val text = (save[0].toInt() and 0xFF) or ((save[1].toInt() and 0xFF) shl 8)
        if (!g.gbCallAt(at, setMapTextPointer, 0, 0, text)) return BoxChangeResult.NOT_NOW
        if (!settle(g)) return BoxChangeResult.FAILED
        if (!g.gbCallAt(at, bankswitch, 0, SAVE_BANK, changeBoxEntry)) return BoxChangeResult.NOT_NOW
        // The target box goes into the menu item byte only after the entry call is accepted;
        // settling then gets 160 attempts instead of 6.
        g.write(CURRENT_MENU_ITEM, byteArrayOf(to.toByte()))
        if (!settle(g, SAVE_SETTLE_TRIES)) return BoxChangeResult.FAILED
        g.write(curMapTextPtr, save)
        // Success needs the box byte to read back as the target with bit 7 set, so to = 3 expects
        // 0x83.
        return if (u8(g, layout.curBox) == (to or 0x80)) BoxChangeResult.CHANGED
            else BoxChangeResult.FAILED
    }

    /**
     * Null means the move may go ahead. With incoming true the last-mon rule is skipped, because a
     * box mon replaces the one leaving.
     */
    private fun refuseOut(g: GameCalls, s: State, partySlot: Int, key: Long, incoming: Boolean): BoxSwapResult? {
        if (partySlot !in 0 until s.partyCount || partyKey(s, partySlot) != key) return BoxSwapResult.CHANGED
        if (!incoming && s.partyCount <= 1) return BoxSwapResult.LAST_MON
        return if (starterPikachu(g, partyMons + partySlot * PARTY_MON_SIZE,
                partyOt + partySlot * layout.nameLength)
        ) BoxSwapResult.STARTER_PIKACHU else null
    }

    override fun withdraw(g: GameCalls, slot: Int, key: Long): BoxSwapResult {
        val s = state(g)
        if (slot !in 0 until s.boxCount || boxKey(s, slot) != key)
            return BoxSwapResult.CHANGED
        // A full party of six is refused before the starter Pikachu check or any call.
        if (s.partyCount >= PARTY_MAX) return BoxSwapResult.PARTY_FULL
        if (starterPikachu(g, boxMons + slot * 33, boxOt + layout.nameLength * slot))
            return BoxSwapResult.STARTER_PIKACHU
        return moveIn(g, s, slot)
    }

    /**
     * The species comes from the snapshot for both calls. Success means the party count rose by
     * one and the box count byte then fell by one, both measured against the snapshot.
     */
    private fun moveIn(g: GameCalls, s: State, slot: Int): BoxSwapResult {
        if (!call(g, moveMon, slot, boxSpecies(s, slot), BOX_TO_PARTY))
            return BoxSwapResult.NOT_NOW
        if (!settle(g) || u8(g, partyCount) != s.partyCount + 1) return BoxSwapResult.FAILED
        if (!call(g, removePokemon, slot, boxSpecies(s, slot), FROM_BOX) || !settle(g))
            return BoxSwapResult.FAILED
        return if (u8(g, layout.activeBox) == s.boxCount - 1) BoxSwapResult.SWAPPED
        else BoxSwapResult.FAILED
    }

    override fun deposit(g: GameCalls, partySlot: Int, key: Long): BoxSwapResult {
        val s = state(g)
        refuseOut(g, s, partySlot, key, incoming = false)?.let { return it }
        return moveOut(g, s, partySlot)
    }

    private fun moveOut(g: GameCalls, s: State, partySlot: Int): BoxSwapResult {
        // Mirrors moveIn: the box count must rise by one, then the party count must fall by one.
        if (s.boxCount >= layout.slots) return BoxSwapResult.BOX_FULL
        val sp = s.partySpecies[partySlot].toInt() and 0xFF
        if (!call(g, moveMon, partySlot, sp, PARTY_TO_BOX)) return BoxSwapResult.NOT_NOW
        if (!settle(g) || u8(g, layout.activeBox) != s.boxCount + 1) return BoxSwapResult.FAILED
        if (!call(g, removePokemon, partySlot, sp, FROM_PARTY) || !settle(g))
            return BoxSwapResult.FAILED
        return if (u8(g, partyCount) == s.partyCount - 1) BoxSwapResult.SWAPPED
        else BoxSwapResult.FAILED
    }

    /** Withdraws first when the party has room, otherwise deposits first. */
    override fun swap(g: GameCalls, slot: Int, boxKey: Long, partySlot: Int, partyKey: Long): BoxSwapResult {
        val s = state(g)
        if (slot !in 0 until s.boxCount || boxKey(s, slot) != boxKey)
            return BoxSwapResult.CHANGED
        refuseOut(g, s, partySlot, partyKey, incoming = true)?.let { return it }
        if (starterPikachu(g, boxMons + slot * 33, boxOt + layout.nameLength * slot))
            return BoxSwapResult.STARTER_PIKACHU
        // The second step rereads state because the first changed both counts that moveIn and
        // moveOut compare against. For example, a party of 6 deposits first, leaving 5, and only
        // then withdraws. If the second step fails, the first is not undone.
        if (s.partyCount < PARTY_MAX) {
            val w = moveIn(g, s, slot)
            if (w != BoxSwapResult.SWAPPED) return w
            return moveOut(g, state(g), partySlot)
        }
        val d = moveOut(g, s, partySlot)
        if (d != BoxSwapResult.SWAPPED) return d
        return moveIn(g, state(g), slot)
    }

    private companion object {
        const val PARTY_MAX = 6
        const val PARTY_MON_SIZE = 44
        /**
         * Direction codes that call writes to moveMonType: MoveMon takes BOX_TO_PARTY or
         * PARTY_TO_BOX, and RemovePokemon takes FROM_PARTY or FROM_BOX.
         */
        const val BOX_TO_PARTY = 0
        const val PARTY_TO_BOX = 1
        const val FROM_PARTY = 0
        const val FROM_BOX = 1
        const val PIKACHU = 0x54
        const val CURRENT_MENU_ITEM = 0xCC26L
        const val SAVE_BANK = 28
        const val SAVE_SETTLE_TRIES = 160
    }
}
