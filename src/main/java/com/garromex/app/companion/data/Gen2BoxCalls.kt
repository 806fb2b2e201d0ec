package com.garromex.app.companion.data

/**
 * Moves mons between the party and the boxes, and between boxes, through
 * Gen 2's own routines. Every routine is started with `GameCalls.gbCallAt`
 * and gets its arguments through WRAM.
 */
class Gen2BoxCalls(
  val send: Int = 0x5B3F,
  val remove: Int,
  val signatures: List<Pair<Long, String>>,
  val at: Int = 0x256773,
  /** Species byte handed to the send/remove routines. */
  val curPartySpecies: Long = wramx(1, 0xD108),
  /** Which mon slot the move applies to. */
  val curPartyMon: Long = wramx(1, 0xD109),
  /** Direction byte for the send/remove routines: 0 = party, 1 = box. */
  val withdrawDeposit: Long = wramx(1, 0xD10B),
  /** The active box in WRAM. */
  val box: Long = GEN2_CRYSTAL_BOXES.activeBox,
  /** `SaveBox`, `LoadBox` and the save routine, all called in bank 5. */
  val saveBox: Int = 0x4E0C,
  val loadBox: Int = 0x5021,
  val saveGame: Int = 0x4B85,
  /** The active box number. */
  val curBox: Long = GEN2_CRYSTAL_BOXES.curBox,
  /** The player's id, and the id and check byte of the save it is compared against. */
  val playerId: Long = wramx(1, 0xD47B),
  val savedPlayerId: Long = cartRam(1, 0xA009),
  val saveCheck: Long = cartRam(1, 0xA008),
  /** In-place reorder inside the party, with the two slots in [switchTo] and [switchFrom]. */
  val switchMons: Int = 0x4F62,
  val switchTo: Long = wramx(1, 0xD1EB),
  val switchFrom: Long = wramx(1, 0xD1EC),
  /** Null when the ROM has no proven party reorder. */
  val switchSignature: Pair<Long, String>? = null,
  /** Inserts the buffered mon into the active box. */
  val insert: Int = 0x5322,
  /** Buffers the insert routine reads the mon's nickname, OT and record from. */
  val bufferNickname: Long = wramx(1, 0xD002),
  val bufferOt: Long = wramx(1, 0xD00D),
  val bufferMon: Long = wramx(1, 0xD018),
  /** Box geometry used for box-to-box moves. */
  val boxes: Gen2BoxLayout = GEN2_CRYSTAL_BOXES,
  /** Null when the ROM has no proven box-to-box insert. */
  val moveSignature: Pair<Long, String>? = null,
) {
  private class State(
    val partyCount: Int,
    val partySpecies: ByteArray,
    val party: ByteArray,
    val boxCount: Int,
    val box: ByteArray,
  )

  /** True when every signature's bytes match the ROM. */
  fun codeMatches(rom: (Long, Int) -> ByteArray?) = signatures.all { matches(rom, it) }

  fun switchMatches(rom: (Long, Int) -> ByteArray?) = switchSignature != null && matches(rom, switchSignature)

  /**
   * A box-to-box move also uses the remove and save routines, so the base signatures must match
   * too.
   */
  fun moveMatches(rom: (Long, Int) -> ByteArray?) =
    moveSignature != null && matches(rom, moveSignature) && codeMatches(rom)

  private fun matches(rom: (Long, Int) -> ByteArray?, sig: Pair<Long, String>): Boolean {
    // Two hex digits per byte, e.g. "3E01" gives 0x3E, 0x01. A non-hex digit throws.
    val want = sig.second.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    val got = rom(sig.first, want.size)
    // An unreadable range counts as a mismatch.
    return got != null && got.contentEquals(want)
  }

  private fun readU8(g: GameCalls, addr: Long): Int =
    g.read(addr, 1)[0].toInt() and 0xff

  private fun state(g: GameCalls, cfg: Gen2Config): State {
    // Clamped to 6 so slot loops stay inside the party arrays.
    val n = readU8(g, cfg.partyCount).coerceAtMost(PARTY_MAX)
    val box = g.read(this.box, BOX_OTS)
    return State(
      n,
      g.read(cfg.partyCount + 1L, PARTY_MAX),
      g.read(cfg.partyMons, PARTY_MAX * PARTY_MON_SIZE),
      (box[0].toInt() and 0xff).coerceAtMost(BOX_SLOTS),
      box,
    )
  }

  private fun partyKey(s: State, slot: Int) =
    gen2MonKey(s.party, slot * PARTY_MON_SIZE)

  private fun boxKey(s: State, slot: Int) =
    gen2MonKey(s.box, BOX_MONS + slot * BOX_MON_SIZE)

  /** The box's species list follows its count byte. */
  private fun boxSpecies(s: State, slot: Int) = s.box[slot + 1].toInt() and 0xff

  /** A party mon that is not an egg and still has HP. */
  private fun fighter(s: State, slot: Int): Boolean {
    if ((s.partySpecies[slot].toInt() and 0xff) == EGG) return false
    val base = slot * PARTY_MON_SIZE
    // HP is two bytes, high byte first.
    val hp = ((s.party[base + HP].toInt() and 0xff) shl 8) or (s.party[base + HP + 1].toInt() and 0xff)
    return hp > 0
  }

  /** Starts routine [fn] in bank 3 with the slot, species and direction it reads. */
  private fun call(g: GameCalls, fn: Int, slot: Int, species: Int, direction: Int): Boolean {
    // Arguments go into WRAM only after the call is accepted, so a refused call leaves WRAM
    // untouched; they are all written before settle lets the routine run to its end.
    if (!g.gbCallAt(at, FARCALL, BANK, 0, fn)) return false
    g.write(curPartyMon, byteArrayOf(slot.toByte()))
    g.write(curPartySpecies, byteArrayOf(species.toByte()))
    g.write(withdrawDeposit, byteArrayOf(direction.toByte()))
    return true
  }

  /** Waits for the started routine to finish, up to [tries] attempts. */
  private fun settle(g: GameCalls, tries: Int = 6) =
    (1..tries).any { g.gbCallAt(at, SETTLE, 0, 0, 0) }

  /**
   * Makes box [to] the active box: saves the current box, loads [to] and
   * saves the game. On failure the previous box is loaded back.
   */
  fun changeBox(g: GameCalls, to: Int): BoxChangeResult {
    val cur = readU8(g, curBox)
    // An active box number outside 0..13 is treated as unreadable.
    if (to !in 0 until NUM_BOXES || cur !in 0 until NUM_BOXES) return BoxChangeResult.FAILED
    // Already active: nothing is called or saved.
    if (to == cur) return BoxChangeResult.CHANGED
    // Only act on the save the running game was loaded from.
    if (readU8(g, saveCheck) != SAVE_CHECK_VALUE ||
      !g.read(playerId, 2).contentEquals(g.read(savedPlayerId, 2))
    ) return BoxChangeResult.OTHER_SAVE

    if (!g.gbCallAt(at, FARCALL, SAVE_BANK, 0, saveBox)) return BoxChangeResult.NOT_NOW
    if (!settle(g)) return BoxChangeResult.FAILED
    // curBox is changed only after the old box has been saved, so LoadBox reads box [to] while
    // SaveBox stored the old one under its own number.
    g.write(curBox, byteArrayOf(to.toByte()))
    if (!g.gbCallAt(at, FARCALL, SAVE_BANK, 0, loadBox)) {
      g.write(curBox, byteArrayOf(cur.toByte()))
      return BoxChangeResult.FAILED
    }
    if (!settle(g)) {
      loadBack(g, cur, to)
      return BoxChangeResult.FAILED
    }
    // Starting the save is tried up to 5 times, and waiting for it up to 40 times.
    if ((0 until SAVE_TRIES).any { g.gbCallAt(at, FARCALL, SAVE_BANK, 0, saveGame) }) {
      if (!settle(g, SAVE_SETTLE_TRIES)) return BoxChangeResult.FAILED
      return if (readU8(g, curBox) == to) BoxChangeResult.CHANGED else BoxChangeResult.FAILED
    }
    // curBox already holds [to] here, so the active box is saved back under [to] before [cur] is
    // reloaded.
    if (g.gbCallAt(at, FARCALL, SAVE_BANK, 0, saveBox)) settle(g)
    loadBack(g, cur, to)
    return BoxChangeResult.FAILED
  }

  /** Loads box [current] again; if that can't be started, [curBox] is left at [to]. */
  private fun loadBack(g: GameCalls, current: Int, to: Int) {
    g.write(curBox, byteArrayOf(current.toByte()))
    if ((0 until SAVE_TRIES).any { g.gbCallAt(at, FARCALL, SAVE_BANK, 0, loadBox) }) {
      settle(g)
    } else {
      // curBox is left at [to] so it matches the box that is still in WRAM.
      g.write(curBox, byteArrayOf(to.toByte()))
    }
  }

  fun withdraw(g: GameCalls, cfg: Gen2Config, slot: Int, key: Long): BoxSwapResult {
    val s = state(g, cfg)
    // CHANGED means the box no longer holds this mon at [slot].
    if (slot !in 0 until s.boxCount || boxKey(s, slot) != key) return BoxSwapResult.CHANGED
    if (s.partyCount >= PARTY_MAX) return BoxSwapResult.PARTY_FULL
    return moveIn(g, cfg, s, slot)
  }

  private fun moveIn(g: GameCalls, cfg: Gen2Config, s: State, slot: Int): BoxSwapResult {
    if (!call(g, send, slot, boxSpecies(s, slot), TO_PARTY)) return BoxSwapResult.NOT_NOW
    // The box copy is removed only once the party count has grown by exactly one, so a failed send
    // never loses the mon.
    if (!settle(g) || readU8(g, cfg.partyCount) != s.partyCount + 1) return BoxSwapResult.FAILED
    if (!call(g, remove, slot, boxSpecies(s, slot), FROM_BOX) || !settle(g)) return BoxSwapResult.FAILED
    return if (readU8(g, box) == s.boxCount - 1) BoxSwapResult.SWAPPED else BoxSwapResult.FAILED
  }

  fun deposit(g: GameCalls, cfg: Gen2Config, partySlot: Int, key: Long): BoxSwapResult {
    val s = state(g, cfg)
    refuseOut(cfg, s, partySlot, key, false)?.let { return it }
    return moveOut(g, cfg, s, partySlot)
  }

  /** Why a party mon may not leave, or null when it may. */
  private fun refuseOut(cfg: Gen2Config, s: State, partySlot: Int, key: Long, incomingFights: Boolean): BoxSwapResult? {
    if (partySlot !in 0 until s.partyCount || partyKey(s, partySlot) != key) return BoxSwapResult.CHANGED
    if (cfg.mailItems.contains(s.party[partySlot * PARTY_MON_SIZE + ITEM].toInt() and 0xff)) return BoxSwapResult.HOLDS_MAIL
    // Refused when no other party mon is a non-egg with HP above zero.
    if (!incomingFights && (0 until s.partyCount).none { it != partySlot && fighter(s, it) }) return BoxSwapResult.LAST_MON
    return if (s.boxCount >= BOX_SLOTS) BoxSwapResult.BOX_FULL else null
  }

  private fun moveOut(g: GameCalls, cfg: Gen2Config, s: State, partySlot: Int): BoxSwapResult {
    val species = s.partySpecies[partySlot].toInt() and 0xff
    if (!call(g, send, partySlot, species, TO_BOX)) return BoxSwapResult.NOT_NOW
    // The party copy is removed only after the box count has grown by exactly one.
    if (!settle(g) || readU8(g, box) != s.boxCount + 1) return BoxSwapResult.FAILED
    if (!call(g, remove, partySlot, species, FROM_PARTY) || !settle(g)) return BoxSwapResult.FAILED
    return if (readU8(g, cfg.partyCount) == s.partyCount - 1) BoxSwapResult.SWAPPED else BoxSwapResult.FAILED
  }

  fun swapParty(g: GameCalls, cfg: Gen2Config, a: Int, keyA: Long, b: Int, keyB: Long): PartySwapResult {
    val s = state(g, cfg)
    if (a == b || a !in 0 until s.partyCount || b !in 0 until s.partyCount) return PartySwapResult.FAILED
    if (partyKey(s, a) != keyA || partyKey(s, b) != keyB) return PartySwapResult.FAILED
    if (!g.gbCallAt(at, FARCALL, SWITCH_BANK, 0, switchMons)) return PartySwapResult.NOT_NOW
    // [a] goes into switchTo and [b] into switchFrom.
    g.write(switchTo, byteArrayOf(a.toByte()))
    g.write(switchFrom, byteArrayOf(b.toByte()))
    if (!settle(g)) return PartySwapResult.FAILED
    val after = state(g, cfg)
    // Both keys and both species bytes must have traded places, with the count unchanged.
    return if (after.partyCount == s.partyCount &&
      partyKey(after, a) == keyB &&
      partyKey(after, b) == keyA &&
      after.partySpecies[a] == s.partySpecies[b] &&
      after.partySpecies[b] == s.partySpecies[a]
    ) PartySwapResult.SWAPPED else PartySwapResult.FAILED
  }

  fun swap(g: GameCalls, cfg: Gen2Config, slot: Int, boxKey: Long, partySlot: Int, partyKey: Long): BoxSwapResult {
    val s = state(g, cfg)
    if (slot !in 0 until s.boxCount || this.boxKey(s, slot) != boxKey) return BoxSwapResult.CHANGED
    // The deposit runs before the withdraw, so the box needs a free slot. A non-egg mon coming in
    // lets the last fighter leave.
    refuseOut(cfg, s, partySlot, partyKey, boxSpecies(s, slot) != EGG)?.let { return it }
    val out = moveOut(g, cfg, s, partySlot)
    if (out != BoxSwapResult.SWAPPED) return out
    // State is read again so the withdraw checks counts against the box and party as they are
    // after the deposit.
    return moveIn(g, cfg, state(g, cfg), slot)
  }

  /**
   * Moves one mon from box [from] to the end of box [to]. The source box is
   * made active, the mon removed, the target box made active and the mon
   * inserted there; on failure the mon is put back and the original box
   * made active again.
   */
  fun moveBetweenBoxes(g: GameCalls, cfg: Gen2Config, from: Int, slot: Int, key: Long, to: Int): BoxMoveResult {
    val cur = readU8(g, curBox)
    if (from == to || from !in 0 until NUM_BOXES || to !in 0 until NUM_BOXES || cur !in 0 until NUM_BOXES) {
      return BoxMoveResult.FAILED
    }
    if (readU8(g, saveCheck) != SAVE_CHECK_VALUE ||
      !g.read(playerId, 2).contentEquals(g.read(savedPlayerId, 2))
    ) return BoxMoveResult.OTHER_SAVE

    val source = g.read(boxes.boxAt(from, cur), BOX_BYTES)
    val count = source[0].toInt() and 0xff
    // A count above 20 is treated like a changed box.
    if (count > BOX_SLOTS || slot !in 0 until count) return BoxMoveResult.CHANGED
    val record = BOX_MONS + slot * BOX_MON_SIZE
    if (gen2MonKey(source, record) != key) return BoxMoveResult.CHANGED
    if (cfg.mailItems.contains(source[record + ITEM].toInt() and 0xff)) return BoxMoveResult.HOLDS_MAIL

    val target = readU8(g, boxes.boxAt(to, cur))
    // A count above 20 cannot be a real box, so nothing is moved.
    if (target > BOX_SLOTS) return BoxMoveResult.FAILED
    if (target == BOX_SLOTS) return BoxMoveResult.BOX_FULL

    val species = source[slot + 1].toInt() and 0xff
    val mon = source.copyOfRange(record, record + BOX_MON_SIZE)
    // OT names start at 662 and nicknames at 882, 11 bytes per slot; slot 3's OT is bytes 695 to
    // 705.
    val ot = source.copyOfRange(BOX_OTS + slot * NAME_LENGTH, BOX_OTS + (slot + 1) * NAME_LENGTH)
    val nickname = source.copyOfRange(BOX_NICKNAMES + slot * NAME_LENGTH, BOX_NICKNAMES + (slot + 1) * NAME_LENGTH)

    // The source box is brought into WRAM only when it is not already active.
    if (from != cur) {
      if (!g.gbCallAt(at, FARCALL, SAVE_BANK, 0, saveBox)) return BoxMoveResult.NOT_NOW
      if (!settle(g) || !loadInto(g, cur, from)) return BoxMoveResult.FAILED
    }
    // The active box must still equal the snapshot byte for byte; otherwise slot, key and count
    // checked above may no longer hold.
    if (!g.read(box, BOX_BYTES).contentEquals(source)) {
      backTo(g, from, cur)
      return BoxMoveResult.FAILED
    }
    if ((0 until SAVE_TRIES).any { call(g, remove, slot, species, FROM_BOX) } && settle(g)) {
      val left = count - 1
      if (readU8(g, box) == left) {
        // The source box is saved back as [from] and the target box is loaded.
        if (!swapIn(g, from, to)) {
          // Put the mon back at the end of its source box.
          insertInto(g, species, mon, ot, nickname, left, key)
          backTo(g, from, cur)
          return BoxMoveResult.FAILED
        }
        if (!insertInto(g, species, mon, ot, nickname, target, key)) {
          // A false result may still have changed the box, so the target box is read again to see
          // whether the mon landed anyway.
          settle(g)
          val landed = g.read(box, BOX_BYTES)
          val n = landed[0].toInt() and 0xff
          if (n != target + 1 || gen2MonKey(landed, BOX_MONS + target * BOX_MON_SIZE) != key) {
            // The mon is returned to its source box only when the target box is unchanged (count
            // still [target]); otherwise it stays where it is.
            if (n == target && swapIn(g, to, from)) {
              val returned = insertInto(g, species, mon, ot, nickname, left, key)
              backTo(g, from, cur)
              return if (returned) BoxMoveResult.RETURNED else BoxMoveResult.FAILED
            }
            backTo(g, to, cur)
            return BoxMoveResult.FAILED
          }
        }
        // The box that was active at the start is made active again.
        if (to != cur && !swapIn(g, to, cur)) return BoxMoveResult.FAILED
        val check = g.read(boxes.boxAt(to, cur), BOX_BYTES)
        return if ((check[0].toInt() and 0xff) == target + 1 &&
          gen2MonKey(check, BOX_MONS + target * BOX_MON_SIZE) == key
        ) BoxMoveResult.MOVED else BoxMoveResult.FAILED
      }
    }
    backTo(g, from, cur)
    return BoxMoveResult.FAILED
  }

  /** Loads stored box [b] into the active slot; on a mismatch [curBox] goes back to [held]. */
  private fun loadInto(g: GameCalls, held: Int, b: Int): Boolean {
    // The stored copy is read before loading, so the load can be checked by content.
    val stored = g.read(boxes.storedBox(b), BOX_BYTES)
    g.write(curBox, byteArrayOf(b.toByte()))
    if ((0 until SAVE_TRIES).any { g.gbCallAt(at, FARCALL, SAVE_BANK, 0, loadBox) }) settle(g)
    if (g.read(box, BOX_BYTES).contentEquals(stored)) return true
    g.write(curBox, byteArrayOf(held.toByte()))
    return false
  }

  /** Saves the active box as [held], then loads [next]. */
  private fun swapIn(g: GameCalls, held: Int, next: Int): Boolean {
    // SaveBox stores the active box under the number in curBox, so curBox must name [held] first.
    g.write(curBox, byteArrayOf(held.toByte()))
    if (!(0 until SAVE_TRIES).any { g.gbCallAt(at, FARCALL, SAVE_BANK, 0, saveBox) }) return false
    if (!settle(g)) return false
    return loadInto(g, held, next)
  }

  private fun backTo(g: GameCalls, held: Int, current: Int) {
    if (held != current) swapIn(g, held, current)
  }

  /** Inserts a mon at [slot] of the active box and checks that it landed there. */
  private fun insertInto(
    g: GameCalls,
    species: Int,
    record: ByteArray,
    ot: ByteArray,
    nickname: ByteArray,
    slot: Int,
    key: Long,
  ): Boolean {
    // Insert is started in bank 20; the buffers and slot are written before settle.
    if (!(0 until SAVE_TRIES).any { g.gbCallAt(at, FARCALL, SWITCH_BANK, 0, insert) }) return false
    g.write(bufferMon, record)
    g.write(bufferOt, ot)
    g.write(bufferNickname, nickname)
    g.write(curPartyMon, byteArrayOf(slot.toByte()))
    g.write(curPartySpecies, byteArrayOf(species.toByte()))
    if (!settle(g)) return false
    val after = g.read(box, BOX_BYTES)
    // Count, species entry and record key must all show the mon at [slot].
    return (after[0].toInt() and 0xff) == slot + 1 &&
      (after[slot + 1].toInt() and 0xff) == species &&
      gen2MonKey(after, BOX_MONS + slot * BOX_MON_SIZE) == key
  }

  private companion object {
    const val BANK = 3
    /**
     * 22 + 20 * 32 + 20 * 11 + 20 * 11 = 1102: header, mon records, OT names, nicknames.
     */
    const val BOX_BYTES = 1102
    /**
     * Count byte plus 21 bytes of species list.
     */
    const val BOX_MONS = 22
    const val BOX_MON_SIZE = 32
    const val BOX_NICKNAMES = 882
    /**
     * 22 + 20 * 32 = 662, so reading this many bytes covers the count, the species and every
     * record.
     */
    const val BOX_OTS = 662
    const val BOX_SLOTS = 20
    const val EGG = 253
    const val FARCALL = 8
    const val FROM_BOX = 1
    const val FROM_PARTY = 0
    const val HP = 34
    const val ITEM = 1
    const val NAME_LENGTH = 11
    const val NUM_BOXES = 14
    const val PARTY_MAX = 6
    const val PARTY_MON_SIZE = 48
    const val SAVE_BANK = 5
    const val SAVE_CHECK_VALUE = 99
    const val SAVE_SETTLE_TRIES = 40
    const val SAVE_TRIES = 5
    const val SETTLE = 21
    const val SWITCH_BANK = 20
    const val TO_BOX = 1
    const val TO_PARTY = 0
  }
}
