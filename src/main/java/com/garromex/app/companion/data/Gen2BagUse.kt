package com.garromex.app.companion.data

class Gen2BagUse(
  private val calls: Gen2ItemCalls,
  private val cfg: Gen2Config,
) : GbBagUse {

  override fun codeMatches(rom: (Long, Int) -> ByteArray?): Boolean = calls.codeMatches(rom)
  override fun usable(itemId: Int) = calls.usable(itemId)
  override fun inGame(itemId: Int) = calls.inGame(itemId)
  override fun picksMon(itemId: Int) = calls.picksMon(itemId)
  override fun picksMove(itemId: Int) = calls.picksMove(itemId)
  override fun targets(g: GameCalls, itemId: Int) = calls.targets(g, cfg, itemId)

  // Without a target the item is a repel; otherwise it is used on the chosen party member.
  override fun use(g: GameCalls, itemId: Int, target: PartyTarget?, moveIndex: Int): ItemUseOutcome =
    when (target) {
      null -> calls.useRepel(g, cfg, itemId)
      else -> calls.useOn(g, cfg, itemId, target, moveIndex)
    }
}
