/*
 * Gates trade evolution behind the enabled flag and the metadata supplier, answering an empty map
 * or FAILED early, and otherwise runs the work through items.onGame. The flags are read again
 * inside each onGame block.
 */
package com.garromex.app.companion

import com.garromex.app.companion.data.TradeEvoFns
import com.garromex.app.companion.data.TradeEvoResult
import com.garromex.app.companion.data.tradeEvolveTargets
import com.garromex.app.companion.data.tradeEvolve

/**
 * Adds trade evolution to an [ItemUse]: lists the party members that can trade-evolve and evolves
 * one in the field. Everything else goes to [delegate]. [handedOver] runs once an evolution starts.
 */
class FieldTradeEvolution(
  delegate: ItemUse,
  private val items: FieldItemUse,
  private val metadata: () -> TradeEvoFns?,
  private val enabled: () -> Boolean,
  private val onField: () -> Boolean,
  private val handedOver: () -> Unit = {},
) : ItemUse by delegate {

  override fun canTradeEvolve(): Boolean = enabled() && supported()

  fun supported(): Boolean = metadata() != null

  override fun tradeEvolveTargets(done: (Map<Long, Int>) -> Unit) {
    if (!enabled()) return done(emptyMap())
    val fns = metadata() ?: return done(emptyMap())
    // enabled() is checked again inside the block, so a flag switched off in the meantime yields
    // an empty map.
    items.onGame(emptyMap(), done) { fields, calls, _ ->
      if (enabled()) tradeEvolveTargets(fields.fns, fns, calls) else emptyMap()
    }
  }

  override fun tradeEvolve(slot: Int, personality: Long, done: (TradeEvoResult) -> Unit) {
    if (!enabled()) return done(TradeEvoResult.FAILED)
    val fns = metadata() ?: return done(TradeEvoResult.FAILED)
    // Being off the field gives NOT_NOW, distinct from FAILED.
    if (!onField()) return done(TradeEvoResult.NOT_NOW)
    // handedOver runs only for an EVOLVING result, and before done.
    items.onGame(TradeEvoResult.FAILED, { r -> if (r == TradeEvoResult.EVOLVING) handedOver(); done(r) }) { fields, calls, inPcMenu ->
      if (!enabled()) {
        TradeEvoResult.FAILED
      } else {
        // This flag is true when inside the PC menu or no longer on the field, with the field
        // checked again here.
        tradeEvolve(fields.fns, fns, slot, personality, inPcMenu || !onField(), calls)
      }
    }
  }
}
