/*
 * Adapts field-screen actions: item use and box moves are delegated to FieldItemUse, while party
 * reordering writes game memory through the current session. Reordering checks the snapshot first,
 * then re-checks battle state, field flags, config, party count and slot personalities inside the
 * game's field request before swapping. The result returns through deliver only if the session is
 * unchanged. Every box operation goes through onBoxes, which yields FAILED when no box-swap
 * functions match the loaded game.
 */
package com.garromex.app.companion

import com.garromex.app.companion.data.BoxSwapFns
import com.garromex.app.companion.data.BoxSwapResult
import com.garromex.app.companion.data.FieldItemFns
import com.garromex.app.companion.data.GameCalls
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.NativeConfig
import com.garromex.app.companion.data.PartySwapResult
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.activeNativeConfig
import com.garromex.app.companion.data.boxSwapFor
import com.garromex.app.companion.data.depositToBox
import com.garromex.app.companion.data.swapPartySlots
import com.garromex.app.companion.data.swapWithBox
import com.garromex.app.companion.data.withdrawFromBox
import com.garromex.app.game.GameSession

/**
 * [ItemUse] for the field screen: item and box operations go through [FieldItemUse];
 * party reorder runs on the game of the current [session].
 */
internal class FieldPartyActions(
  private val items: FieldItemUse,
  private val session: () -> GameSession?,
  private val snapshot: () -> SnapshotView,
  private val reorderConfig: () -> NativeConfig?,
  private val fieldState: () -> Int,
  private val deliver: ((() -> Unit) -> Unit),
) : ItemUse by items {

  /**
   * Battle state is not checked here; reorderParty reports it.
   */
  override fun canReorderParty(): Boolean = session() != null && reorderConfig() != null

  override fun reorderParty(fromSlot: Int, toSlot: Int, done: (PartySwapResult) -> Unit) {
    val game = session() ?: return done(PartySwapResult.FAILED)
    val config = reorderConfig() ?: return done(PartySwapResult.FAILED)
    val view = snapshot()
    if (view.inBattle) return done(PartySwapResult.IN_BATTLE)
    // Swapping a slot with itself, or using an index outside the snapshot party (for example
    // toSlot 6 with five members), fails before any game request.
    if (fromSlot == toSlot || fromSlot !in view.party.indices || toSlot !in view.party.indices) {
      return done(PartySwapResult.FAILED)
    }
    // Both slots' personalities are captured now so the callback can tell whether the party
    // changed after the snapshot.
    val expected = listOf(fromSlot, toSlot).associateWith { view.party[it].personality }
    game.requestField(inBattle = false) { calls, unstable ->
      if (session() !== game) return@requestField
      val fieldBits = fieldState()
      // Both low bits set means battle exit. With fieldBits 3 the result is NOT_NOW, but with
      // fieldBits 7 the bit-4 test in trySwap returns IN_BATTLE first.
      val battleExit = fieldBits and 3 == 3
      fun trySwap(): PartySwapResult {
        if (snapshot().inBattle || fieldBits and 4 != 0) return PartySwapResult.IN_BATTLE
        if (unstable || battleExit) return PartySwapResult.NOT_NOW
        // A config that changed since the request was queued aborts the swap.
        if (reorderConfig() != config) return PartySwapResult.FAILED
        // The count is one byte masked to 0..255, and an empty read fails.
        val count = calls.read(config.playerPartyCount, 1).singleOrNull()
          ?.toInt()?.and(0xFF) ?: return PartySwapResult.FAILED
        if (count != view.party.size) return PartySwapResult.FAILED
        // Each slot's little-endian personality in memory must still match the snapshot.
        for ((slot, personality) in expected) {
          val mem = calls.read(config.playerParty + slot.toLong() * config.monStride, 4)
          val live = if (mem.size == 4) {
            // Bytes are assembled little-endian, so 78 56 34 12 (hex) gives 0x12345678.
            mem.indices.fold(0L) { acc, i -> acc or ((mem[i].toLong() and 0xFFL) shl (i * 8)) }
          } else return PartySwapResult.FAILED
          if (live != personality) return PartySwapResult.FAILED
        }
        return swapPartySlots(calls, config.playerParty, config.monStride, view.party.size, fromSlot, toSlot)
      }
      // Any throwable, including one from swapPartySlots, is logged and reported as FAILED.
      val result = try { trySwap() } catch (t: Throwable) {
        Logs.w("party reorder failed", t); PartySwapResult.FAILED
      }
      // The session is checked again at delivery so done never runs for a stale game.
      deliver { if (session() === game) done(result) }
    }
  }

  /**
   * Availability is judged from supportedFields(), while onBoxes resolves the functions from the
   * fields of the loaded game.
   */
  override fun canSwapBox(): Boolean = boxSwapFor(items.supportedFields(), activeNativeConfig) != null
  override fun swapBox(
    box: Int, slot: Int, boxPersonality: Long,
    partySlot: Int, partyPersonality: Long,
    done: (BoxSwapResult) -> Unit,
  ) = onBoxes(done) { fields, boxes, calls, stable ->
    swapWithBox(fields, boxes, box, slot, boxPersonality, partySlot, partyPersonality, stable, calls)
  }

  override fun depositToBox(
    partySlot: Int, partyPersonality: Long, box: Int,
    done: (BoxSwapResult) -> Unit,
  ) = onBoxes(done) { fields, boxes, calls, stable ->
    depositToBox(fields, boxes, partySlot, partyPersonality, box, stable, calls)
  }

  override fun withdrawFromBox(
    box: Int, slot: Int, boxPersonality: Long,
    done: (BoxSwapResult) -> Unit,
  ) = onBoxes(done) { fields, boxes, calls, stable ->
    withdrawFromBox(fields, boxes, box, slot, boxPersonality, stable, calls)
  }

  /** Resolves the box-swap fns for the loaded game and runs [move] through [FieldItemUse.onGame]. */
  private fun onBoxes(
    done: (BoxSwapResult) -> Unit,
    move: (FieldItemFns, BoxSwapFns, GameCalls, Boolean) -> BoxSwapResult,
  ) = items.onGame(BoxSwapResult.FAILED, done) { fields, calls, stable ->
    val fns = boxSwapFor(fields.fns, activeNativeConfig) ?: return@onGame BoxSwapResult.FAILED
    // The stable flag from onGame is passed through so each box move can decide whether it may
    // proceed.
    move(fields.fns, fns, calls, stable)
  }
}
