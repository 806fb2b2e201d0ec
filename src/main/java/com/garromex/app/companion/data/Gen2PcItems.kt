package com.garromex.app.companion.data

/**
 * The Generation-2 PC item storage: one stack moves bag to PC or PC to bag through the game's own
 * TossItem and ReceiveItem routines (each takes the list in hl; the bag's item list lets the game
 * pick the pocket), and both sides are verified by per-item count after each call.
 *
 * ReceiveItem is the routine that follows TossItem's `ret`; [codeMatches] checks that it switches
 * to the same bank and calls into it, as TossItem does.
 */
internal class Gen2PcItems(private val calls: Gen2ItemCalls, private val cfg: Gen2Config) : GbPcItems {

  /** ReceiveItem's address in the ROM read through [rom], or null when it isn't where it is looked for. */
  private fun receiveIn(rom: (Long, Int) -> ByteArray?): Int? {
    val toss = rom(calls.tossItem.toLong(), ROUTINE_SPAN) ?: return null
    // The bank switch TossItem makes before its call: ldh a, [hROMBank]; push af; ld a, n; rst $10.
    val switch = (0 until ROUTINE_SPAN - BANK_SWITCH_LEN).firstOrNull { i ->
      toss[i] == 0xF0.toByte() && toss[i + 2] == 0xF5.toByte() && toss[i + 3] == 0x3E.toByte() && toss[i + 5] == 0xD7.toByte()
    } ?: return null
    val end = (switch until ROUTINE_SPAN).firstOrNull { toss[it] == 0xC9.toByte() } ?: return null
    val receive = calls.tossItem + end + 1
    val next = rom(receive.toLong(), ROUTINE_SPAN) ?: return null
    val shape = toss.copyOfRange(switch, switch + BANK_SWITCH_LEN)
    val at = (0..ROUTINE_SPAN - BANK_SWITCH_LEN).firstOrNull { i -> next.copyOfRange(i, i + BANK_SWITCH_LEN).contentEquals(shape) }
      ?: return null
    // A call into the switched bank follows the switch.
    val callsIn = (at + BANK_SWITCH_LEN until ROUTINE_SPAN - 2).any { i ->
      next[i] == 0xCD.toByte() && (next[i + 2].toInt() and 0xFF) in 0x40..0x7F
    }
    return receive.takeIf { callsIn }
  }

  @Volatile private var receive: Int? = null

  override fun codeMatches(rom: (Long, Int) -> ByteArray?): Boolean {
    if (cfg.numPcItems < 0 || !calls.codeMatches(rom)) return false
    receive = receiveIn(rom)
    return receive != null
  }

  private fun pairs(g: GameCalls, list: Long, max: Int) = gbItemPairs(g.read(list, 2 * max + 2), max)
  private fun pc(g: GameCalls) = pairs(g, cfg.numPcItems, cfg.pcItemsMax)

  /** The item's total in the PC, or in the bag's item, ball and key item pockets; null when a list can't be read. */
  private fun count(g: GameCalls, pcSide: Boolean, item: Int): Int? {
    if (pcSide) return pc(g)?.filter { it.first == item }?.sumOf { it.second }
    val items = pairs(g, cfg.numItems, cfg.itemsMax) ?: return null
    val balls = pairs(g, cfg.numBalls, cfg.ballsMax) ?: return null
    val keys = g.read(cfg.numKeyItems, cfg.keyItemsMax + 2).let { k ->
      val n = (k[0].toInt() and 0xFF).coerceAtMost(cfg.keyItemsMax)
      (1..n).count { (k[it].toInt() and 0xFF) == item }
    }
    return (items + balls).filter { it.first == item }.sumOf { it.second } + keys
  }

  private fun run(g: GameCalls, fn: Int, list: Long, item: Int, qty: Int): GbRun {
    // A refused call returns before the item and quantity are written.
    if (!g.gbCallAt(calls.at, fn, 0, 0, (list and 0xFFFF).toInt())) return GbRun.REFUSED
    g.write(calls.curItem, byteArrayOf(item.toByte()))
    g.write(calls.quantityChange, byteArrayOf(qty.toByte()))
    repeat(SETTLE_TRIES) { if (g.gbCallAt(calls.at, SETTLE, 0, 0, 0)) return GbRun.DONE }
    return GbRun.STUCK
  }

  private fun move(g: GameCalls, deposit: Boolean, pocket: Int, item: Int, qty: Int, stack: Int, full: PcItemResult): PcItemResult {
    val receive = receive ?: return PcItemResult.FAILED
    val (srcList, srcMax) = if (deposit) listOf(pocket) ?: return PcItemResult.FAILED else cfg.numPcItems to cfg.pcItemsMax
    val src = pairs(g, srcList, srcMax) ?: return PcItemResult.FAILED
    val idx = gbStackIndex(src, item, stack)
    // A missing stack, or a quantity outside 1..stack size, means the list no longer matches what
    // the caller saw.
    if (idx < 0 || qty !in 1..src[idx].second) return PcItemResult.CHANGED
    // The bag goes to the game as its item list, from which it picks the item's pocket.
    val srcCall = if (deposit) cfg.numItems else cfg.numPcItems
    val dstCall = if (deposit) cfg.numPcItems else cfg.numItems
    val dstBefore = count(g, deposit, item) ?: return PcItemResult.FAILED
    val srcBefore = count(g, !deposit, item) ?: return PcItemResult.FAILED
    if (run(g, receive, dstCall, item, qty) != GbRun.DONE) return PcItemResult.NOT_NOW
    val dstMid = count(g, deposit, item) ?: return PcItemResult.FAILED
    if (dstMid == dstBefore) return full
    if (dstMid != dstBefore + qty) return PcItemResult.FAILED
    val tossed = run(g, calls.tossItem, srcCall, item, qty)
    val srcAfter = count(g, !deposit, item)
    if (tossed == GbRun.DONE && srcAfter == srcBefore - qty) return PcItemResult.MOVED
    // The source wasn't drained: while it is unchanged, take the added items back out.
    if (tossed != GbRun.STUCK && srcAfter == srcBefore &&
      run(g, calls.tossItem, dstCall, item, qty) == GbRun.DONE && count(g, deposit, item) == dstBefore
    ) return PcItemResult.NOT_NOW
    return PcItemResult.FAILED
  }

  /** The bag pocket list items are deposited from, and its size; null for a pocket that holds none. */
  private fun listOf(pocket: Int): Pair<Long, Int>? = when (pocket) {
    POCKET_ITEMS -> cfg.numItems to cfg.itemsMax
    POCKET_POKE_BALLS -> cfg.numBalls to cfg.ballsMax
    else -> null
  }

  override fun withdraw(g: GameCalls, itemId: Int, quantity: Int, stack: Int) =
    move(g, false, POCKET_ITEMS, itemId, quantity, stack, PcItemResult.PACK_FULL)

  override fun deposit(g: GameCalls, itemId: Int, quantity: Int, pocket: Int, stack: Int) =
    move(g, true, pocket, itemId, quantity, stack, PcItemResult.PC_FULL)

  override fun deposits(pocket: Int) = listOf(pocket) != null

  private companion object {
    /** Bytes read from each routine when looking for its shape. */
    const val ROUTINE_SPAN = 32
    const val BANK_SWITCH_LEN = 6
    /** The routine run after each call, as Gen2ItemCalls settles its own. */
    const val SETTLE = 0x15
    const val SETTLE_TRIES = 6
  }
}
