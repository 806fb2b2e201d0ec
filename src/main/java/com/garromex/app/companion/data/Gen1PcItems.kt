package com.garromex.app.companion.data

/**
 * The Generation-1 PC item storage: one stack moves bag to PC or PC to bag through the game's own
 * add/remove routines, and both tables are verified by per-item count after each call.
 *
 * The bag at `numBagItems` is read as 20 `[id, qty]` pairs, the PC at [numBoxItems] as 50.
 */
internal class Gen1PcItems(private val calls: Gen1ItemCalls, private val numBoxItems: Long) : GbPcItems {
  private val addItem = calls.addItem

  override fun codeMatches(rom: (Long, Int) -> ByteArray?): Boolean {
    if (numBoxItems < 0 || !calls.codeMatches(rom)) return false
    // The remove routine must sit directly before the add routine, and the 8..32 byte gap between
    // them is the remove routine's length.
    val len = addItem - calls.removeItem
    if (len !in 8..32) return false
    val rem = rom(calls.removeItem.toLong(), len) ?: return false
    val add = rom(addItem.toLong(), len + 1) ?: return false
    if (rem[len - 1] != 0xC9.toByte() || add[0] != 0xC5.toByte()) return false // ret ; push bc
    // The first `call` into 0x4000..0x7FFF inside the add routine.
    var callDelta = -1
    // The loop stops at len-3 so the operand bytes at i+1 and i+2 stay inside the len+1 bytes
    // read.
    for (i in 1 until len - 2) {
      if (add[i] == 0xCD.toByte() && (add[i + 2].toInt() and 0xFF) in 0x40..0x7F) { callDelta = i; break }
    }
    // Every byte between `push bc` and that call must repeat the opening bytes of the remove
    // routine.
    if (callDelta < 0 || !add.copyOfRange(1, callDelta).contentEquals(rem.copyOfRange(0, callDelta - 1))) return false
    if (add[4] != 0x3E.toByte()) return false // ld a, bank
    // Bank from the `ld a` operand, offset from the call target.
    val bank = (add[5].toInt() and 0xFF) * 0x4000L + (((add[callDelta + 2].toInt() and 0xFF) shl 8) or
      (add[callDelta + 1].toInt() and 0xFF)).let { it - 0x4000 }
    val tail = ADD_BODY
    val blob = rom(bank, tail.size + 3) ?: return false
    val want = calls.itemQuantity.toInt()
    // The blob must start with `ld a, (nn)`, where nn is the little-endian itemQuantity address,
    // followed by ADD_BODY.
    return blob[0] == 0xFA.toByte() && blob[1] == want.toByte() && blob[2] == (want shr 8).toByte() &&
      blob.copyOfRange(3, blob.size).contentEquals(tail)
  }

  private fun bag(g: GameCalls) = gbItemPairs(g.read(calls.numBagItems, 2 * BAG_KINDS + 2), BAG_KINDS)
  private fun pc(g: GameCalls) = gbItemPairs(g.read(numBoxItems, 2 * PC_KINDS + 2), PC_KINDS)
  /**
   * This sums every stack of the item, so stacks of 99 and 5 give 104; the result is null when the
   * table could not be read.
   */
  private fun count(l: List<Pair<Int, Int>>?, item: Int) = l?.filter { it.first == item }?.sumOf { it.second }

  private fun run(g: GameCalls, fn: Int, hl: Long, item: Int, qty: Int, idx: Int): GbRun {
    // A refused call returns before the item, quantity and index are written.
    if (!g.gbCallAt(calls.at, fn, 0, 0, (hl and 0xFFFF).toInt())) return GbRun.REFUSED
    g.write(calls.game.curItem, byteArrayOf(item.toByte()))
    g.write(calls.itemQuantity, byteArrayOf(qty.toByte()))
    g.write(calls.whichPokemon, byteArrayOf(idx.toByte()))
    // The routine gets up to six attempts to reach ret, and if none succeeds the run counts as
    // STUCK.
    repeat(SETTLE_TRIES) { if (g.gbCallAt(calls.at, calls.ret, 0, 0, 0)) return GbRun.DONE }
    return GbRun.STUCK
  }

  private fun move(g: GameCalls, deposit: Boolean, item: Int, qty: Int, stack: Int, full: PcItemResult): PcItemResult {
    val src = (if (deposit) bag(g) else pc(g)) ?: return PcItemResult.FAILED
    val idx = gbStackIndex(src, item, stack)
    // A missing stack, or a quantity outside 1..stack size, means the table no longer matches what
    // the caller saw.
    if (idx < 0 || qty !in 1..src[idx].second) return PcItemResult.CHANGED
    // addItem takes the destination table in hl and removeItem takes the source table, so the two
    // addresses swap with the direction.
    val hl = if (deposit) calls.numBagItems else numBoxItems
    val ret = if (deposit) numBoxItems else calls.numBagItems
    fun side(dst: Boolean) = if (dst) bag(g) else pc(g)
    val dstBefore = count(side(!deposit), item) ?: return PcItemResult.FAILED
    val srcBefore = count(src, item) ?: return PcItemResult.FAILED
    if (run(g, addItem, ret, item, qty, idx) != GbRun.DONE) return PcItemResult.NOT_NOW
    val dstMid = count(side(!deposit), item) ?: return PcItemResult.FAILED
    if (dstMid == dstBefore) return full // destination full
    // Verify by count, not index: the per-item total must rise by exactly qty, then the
    // portion leaves the source slot.
    if (dstMid != dstBefore + qty) return PcItemResult.FAILED
    val srcEnd = side(deposit)?.getOrNull(idx)
    // The removal only runs if the slot at idx still holds the item after the insert; otherwise
    // the rollback below decides the result.
    val removed = if (srcEnd != null && srcEnd.first == item)
      run(g, calls.removeItem, hl, item, qty, idx) else GbRun.REFUSED
    val srcAfter = count(side(deposit), item)
    if (removed == GbRun.DONE && srcAfter != null && srcAfter == srcBefore - qty) return PcItemResult.MOVED
    // Source not drained exactly. If the source is unchanged, undo the insert (best-effort)
    // and re-verify the destination.
    if (removed != GbRun.STUCK && srcAfter != null && srcAfter == srcBefore) {
      // Any destination stack holding at least qty can give back the inserted amount.
      val rev = side(!deposit)?.indexOfFirst { it.first == item && it.second >= qty } ?: -1
      if (rev >= 0 && run(g, calls.removeItem, ret, item, qty, rev) == GbRun.DONE) {
        val dstFinal = count(side(!deposit), item)
        if (dstFinal != null && dstFinal == dstBefore) return PcItemResult.NOT_NOW // rolled back: source intact
      }
    }
    return PcItemResult.FAILED
  }

  override fun withdraw(g: GameCalls, itemId: Int, quantity: Int, stack: Int) =
    move(g, false, itemId, quantity, stack, PcItemResult.PACK_FULL)

  override fun deposit(g: GameCalls, itemId: Int, quantity: Int, pocket: Int, stack: Int) =
    move(g, true, itemId, quantity, stack, PcItemResult.PC_FULL)

  override fun deposits(pocket: Int) = true

  private companion object {
    // The blob body checked after `ld a, (wItemQuantity)`.
    val ADD_BODY =
      byteArrayOf(0xF5.toByte(), 0xC5.toByte(), 0xD5.toByte(), 0xE5.toByte(), 0xE5.toByte(), 0x16, 0x32)
    const val BAG_KINDS = 20
    const val PC_KINDS = 50
    const val SETTLE_TRIES = 6
  }
}
