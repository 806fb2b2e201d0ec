package com.garromex.app.companion.data

private const val PARTY_MAX = 6
private const val MON_DATA_PERSONALITY = 0
private const val MON_DATA_MOVE1 = 13
private const val MON_DATA_PP1 = 17
private const val MON_DATA_PP_BONUSES = 21

/**
 * Move the party mon's move at [from] to [to], shifting the moves in between
 * over by one, and carry each move's PP and PP bonus bits along with it.
 *
 * Returns NOT_NOW while [busy] or while the field controls are locked, CHANGED
 * when the slot is out of range or holds a different mon (checked by
 * personality unless [personality] is 0), and FAILED when a call fails, the mon
 * is an egg or the positions are invalid. Writes that fail or don't read back
 * are put back to the old values.
 */
fun reorderMoves(fns: FieldItemFns, slot: Int, personality: Long, from: Int, to: Int, busy: Boolean, g: GameCalls): MoveOrderResult {
  val bag = fns.party ?: return MoveOrderResult.FAILED
  if (!fns.bagActions) return MoveOrderResult.FAILED
  if (busy || g.call(fns.fieldControlsLocked) != 0L) return MoveOrderResult.NOT_NOW
  // Only the low byte of the count is used, and the slot bound is capped at PARTY_MAX even if the
  // count is larger.
  val count = g.read(bag.partyCount, 1).firstOrNull()?.toInt()?.and(0xFF) ?: return MoveOrderResult.FAILED
  if (slot !in 0 until count.coerceAtMost(PARTY_MAX)) return MoveOrderResult.CHANGED
  val mon = (bag.party + slot.toLong() * bag.monStride).toInt()

  // A personality of 0 skips the identity check.
  if (personality != 0L && (g.call(bag.getMonData, mon, MON_DATA_PERSONALITY) and 0xFFFFFFFFL) != personality) return MoveOrderResult.CHANGED
  // Eggs have no moveset to reorder, so this is FAILED rather than CHANGED.
  if (g.call(bag.getMonData, mon, bag.isEggField()) != 0L) return MoveOrderResult.FAILED

  val moveBase = bag.move1Field
  val moveFields = IntArray(4) { moveBase + it }
  val ppFields = IntArray(4) { MON_DATA_PP1 + bag.monFieldShift + it }
  val ppbField = MON_DATA_PP_BONUSES + bag.monFieldShift
  val moves = IntArray(4)
  val pp = IntArray(4)
  for (f in 0 until 4) {
    val v = g.call(bag.getMonData, mon, moveFields[f])
    val p = g.call(bag.getMonData, mon, ppFields[f])
    // A negative return means the call itself failed, not a real field value.
    if (v < 0 || p < 0) return MoveOrderResult.FAILED
    moves[f] = (v and 0xFFFF).toInt()
    pp[f] = (p and 0xFF).toInt()
  }
  var count2 = 4
  for (i in 0 until 4) if (moves[i] == 0) { count2 = i; break }  // the first empty slot ends the moveset
  // Positions must lie within the filled moves. Moving a move onto its own slot is rejected as
  // FAILED.
  if (from !in 0 until count2 || to !in 0 until count2 || from == to) return MoveOrderResult.FAILED
  val ppbRead = g.call(bag.getMonData, mon, ppbField)
  if (ppbRead < 0) return MoveOrderResult.FAILED
  val ppb = ppbRead.toInt() and 0xFF

  // Move `from` to `to`, shifting the rest over by one.
  val perm = (0 until 4).toMutableList().also { it.add(to, it.removeAt(from)) }  // old slot at each new position
  // Example: from=0, to=2 gives perm [1,2,0,3], so the new order is old moves 1, 2, 0, 3.
  val gMoves = IntArray(4) { moves[perm[it]] }
  val gPp = IntArray(4) { pp[perm[it]] }
  // PP bonuses hold two bits per slot.
  var gPpb = 0
  // New slot g2 takes old slot perm[g2]'s two bits. With perm [1,2,0,3], new bits 0-1 come from
  // old bits 2-3.
  for (g2 in 0 until 4) gPpb = gPpb or (((ppb ushr (perm[g2] * 2)) and 3) shl (g2 * 2))

  // Write each changed word, then read everything back and require it to stick.
  // A swap of two equal moves leaves everything unchanged and still succeeds.
  var ok = true
  for (f in 0 until 4) {
    // setMonField goes before `&& ok` so every changed word is still attempted after an earlier
    // failure.
    if (gMoves[f] != moves[f]) ok = setMonField(g, bag, mon, moveFields[f], gMoves[f]) && ok
    if (gPp[f] != pp[f]) ok = setMonField(g, bag, mon, ppFields[f], gPp[f]) && ok
  }
  if (ok && gPpb != ppb) ok = setMonField(g, bag, mon, ppbField, gPpb)
  if (!ok) {
    // Restore writes every word back, not only the changed ones, because any write may have partly
    // landed.
    restoreMoves(moveFields, moves, g, bag, mon, ppFields, pp, ppbField, ppb)
    return MoveOrderResult.FAILED
  }

  var verified = true
  for (f in 0 until 4) {
    if ((g.call(bag.getMonData, mon, moveFields[f]).toInt() and 0xFFFF) != gMoves[f]) { verified = false; break }
    if ((g.call(bag.getMonData, mon, ppFields[f]).toInt() and 0xFF) != gPp[f]) { verified = false; break }
  }
  if (!verified || (g.call(bag.getMonData, mon, ppbField).toInt() and 0xFF) != gPpb) {
    restoreMoves(moveFields, moves, g, bag, mon, ppFields, pp, ppbField, ppb)
    return MoveOrderResult.FAILED
  }
  return MoveOrderResult.REORDERED
}

/**
 * Write one 16-bit field through SetMonData. We borrow the first 2 scratch
 * bytes for the value and put them back.
 */
private fun setMonField(g: GameCalls, bag: PartyItemFns, mon: Int, field: Int, value: Int): Boolean {
  val saved = g.read(bag.scratch, 2)
  // The value goes in low byte first. If this write fails, scratch is untouched and nothing needs
  // putting back.
  if (!g.write(bag.scratch, byteArrayOf((value and 0xFF).toByte(), ((value ushr 8) and 0xFF).toByte()))) return false
  val set = g.call(bag.setMonData, mon, field, bag.scratch.toInt())
  // Scratch is put back whether or not SetMonData succeeded.
  g.write(bag.scratch, saved)
  if (set < 0) return false
  return true
}

/** Put the old words back; true only if every write went through. */
private fun restoreMoves(moveFields: IntArray, moves: IntArray, g: GameCalls,
                         bag: PartyItemFns, mon: Int, ppFields: IntArray, pp: IntArray,
                         ppbField: Int, ppb: Int): Boolean {
  var ok = true
  for (f in 0 until 4) ok = setMonField(g, bag, mon, moveFields[f], moves[f]) && ok
  for (f in 0 until 4) ok = setMonField(g, bag, mon, ppFields[f], pp[f]) && ok
  return setMonField(g, bag, mon, ppbField, ppb) && ok
}
