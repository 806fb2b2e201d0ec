/*
 * Implements GbBoxMoves by forwarding every call to the box-call helper, adding the stored config
 * to withdraw, deposit, swap and moveBetweenBoxes.
 */
package com.garromex.app.companion.data

class Gen2BoxMoves(
  private val calls: Gen2BoxCalls,
  private val cfg: Gen2Config,
) : GbBoxMoves {

  override fun codeMatches(rom: (Long, Int) -> ByteArray?): Boolean = calls.codeMatches(rom)
  override fun withdraw(g: GameCalls, slot: Int, key: Long) = calls.withdraw(g, cfg, slot, key)
  override fun deposit(g: GameCalls, partySlot: Int, key: Long) = calls.deposit(g, cfg, partySlot, key)
  override fun swap(g: GameCalls, slot: Int, boxKey: Long, partySlot: Int, partyKey: Long) =
    calls.swap(g, cfg, slot, boxKey, partySlot, partyKey)
  /**
   * Alone among the moves, changeBox passes no config; the helper gets only the target box.
   */
  override fun changeBox(g: GameCalls, to: Int) = calls.changeBox(g, to)
  /**
   * The ROM reader here is typed to never return null, unlike the one codeMatches takes.
   */
  override fun moveMatches(rom: (Long, Int) -> ByteArray): Boolean = calls.moveMatches(rom)
  override fun moveBetweenBoxes(g: GameCalls, from: Int, slot: Int, key: Long, to: Int): BoxMoveResult =
    calls.moveBetweenBoxes(g, cfg, from, slot, key, to)
}
