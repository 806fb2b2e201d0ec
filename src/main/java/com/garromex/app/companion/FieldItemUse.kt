/*
 * Connects the companion's item, Pokémon Center, TM and PC actions to the running game. Each
 * action that reaches the game goes through onGame, which reads the current session and field
 * support, asks the session for a field callback, runs a data-layer helper there under runCatching
 * and hands its result to deliver, dropping it if the session changed meanwhile. Center actions
 * add center metadata through onCenter. TM teaching and move relearning start a screen and queue a
 * second request 30 frames later to finish it.
 */
package com.garromex.app.companion

import com.garromex.app.companion.data.BoxSwapResult
import com.garromex.app.companion.data.CenterResult
import com.garromex.app.companion.data.FieldItemFns
import com.garromex.app.companion.data.FieldItemSupport
import com.garromex.app.companion.data.FlashResult
import com.garromex.app.companion.data.FlyResult
import com.garromex.app.companion.data.FlyTargets
import com.garromex.app.companion.data.GameCalls
import com.garromex.app.companion.data.ItemUseOutcome
import com.garromex.app.companion.data.ItemUseResult
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.MoveOrderResult
import com.garromex.app.companion.data.PartyTarget
import com.garromex.app.companion.data.PartyTargets
import com.garromex.app.companion.data.PokemonCenter
import com.garromex.app.companion.data.TmFns
import com.garromex.app.companion.data.centerForget
import com.garromex.app.companion.data.centerHeal
import com.garromex.app.companion.data.centerNickname
import com.garromex.app.companion.data.centerRelearnFinish
import com.garromex.app.companion.data.centerRelearnScript
import com.garromex.app.companion.data.centerRelearnStart
import com.garromex.app.companion.data.giveToMon
import com.garromex.app.companion.data.openPc
import com.garromex.app.companion.data.partyHeldItems
import com.garromex.app.companion.data.partyTargets
import com.garromex.app.companion.data.takeFromMon
import com.garromex.app.companion.data.tmBagReturnWatch
import com.garromex.app.companion.data.tmFinish
import com.garromex.app.companion.data.tmStart
import com.garromex.app.companion.data.useFieldItem
import com.garromex.app.companion.data.useOnMon
import com.garromex.app.game.GameSession

/** Turns a field action's "not now" answer into "in battle"; every other answer is returned unchanged. */
@Suppress("UNCHECKED_CAST")
fun <T> fieldActionBattleResult(out: T): T = when {
    // copy with one positional argument replaces only the first constructor value, the
    // ItemUseResult, so the rest of the outcome carries over; copy keeps the class, so the cast
    // back to T holds.
    out is ItemUseOutcome && out.result == ItemUseResult.NOT_NOW -> out.copy(ItemUseResult.IN_BATTLE) as T
    out is PartyTargets && out.result == ItemUseResult.NOT_NOW -> out.copy(ItemUseResult.IN_BATTLE) as T
    out is FlyTargets && out.result == FlyResult.NOT_NOW -> out.copy(FlyResult.IN_BATTLE) as T
    // Result types without extra data are compared with their NOT_NOW value and swapped whole; for
    // example FlashResult.NOT_NOW becomes FlashResult.IN_BATTLE, while FlashResult.OK falls to the
    // else branch unchanged.
    out is BoxSwapResult && out == BoxSwapResult.NOT_NOW -> BoxSwapResult.IN_BATTLE as T
    out is FlyResult && out == FlyResult.NOT_NOW -> FlyResult.IN_BATTLE as T
    out is CenterResult && out == CenterResult.NOT_NOW -> CenterResult.IN_BATTLE as T
    out is FlashResult && out == FlashResult.NOT_NOW -> FlashResult.IN_BATTLE as T
    out is MoveOrderResult && out == MoveOrderResult.NOT_NOW -> MoveOrderResult.IN_BATTLE as T
    else -> out
}

/** [ItemUse] backed by the game's field item support, run through [GameSession.requestField]. */
class FieldItemUse(
  private val support: () -> FieldItemSupport?,
  private val session: () -> GameSession?,
  private val inBattle: () -> Boolean,
  private val centerMetadata: () -> PokemonCenter.Found? = { null },
  private val tmMetadata: () -> TmFns? = { null },
  private val handedOver: () -> Unit = {},
  private val deliver: (() -> Unit) -> Unit,
) : ItemUse {

  // Shared default for actions that report an ItemUseOutcome: returned when there is no session or
  // support, and when the game-side work throws.
  private val failed = ItemUseOutcome(ItemUseResult.FAILED)

  fun supportedFields(): FieldItemFns? = support()?.fns

  // A variable id of 0 is reported as null, so callers never see 0 as a repel variable.
  override val repelVar: Int?
    get() = support()?.fns?.repelVar?.takeIf { it != 0 }

  override fun repelSteps(steps: Int): Int = support()?.fns?.repelSteps(steps) ?: steps

  // True only when TM metadata teaches this item and the field functions have a party and bag
  // actions; any missing piece gives null, which == true turns into false.
  fun canTeach(itemId: Int): Boolean = tmMetadata()?.let { tm ->
    tm.teaches(itemId) && support()?.fns?.let { it.party != null && it.bagActions } == true
  } == true

  // canTeach is tried first, so a teachable TM counts as usable whatever the field support
  // answers.
  override fun canUse(itemId: Int): Boolean = canTeach(itemId) || support()?.canUse(itemId) == true

  override fun canGive(itemId: Int): Boolean = support()?.canGive(itemId) == true

  override fun marked(itemId: Int): Boolean = canTeach(itemId) || support()?.marked(itemId) == true

  override fun picksMon(itemId: Int): Boolean = support()?.picksMon(itemId) == true

  override fun picksMove(itemId: Int): Boolean = support()?.picksMove(itemId) == true

  override fun boostsPp(itemId: Int): Boolean = support()?.boostsPp(itemId) == true

  override fun canTake(): Boolean = support()?.canTake == true

  override fun canPc(): Boolean = support()?.canPc == true

  // Null unless center metadata, field support, a PC and a party are all present; past those
  // checks healing is always offered.
  override fun center(): CenterSupport? {
    val center = centerMetadata() ?: return null
    val fns = support()?.fns ?: return null
    if (fns.pc == null || fns.party == null) return null
    // Relearning needs either the relearn entry together with TM metadata, for the
    // start-and-finish path, or the center's relearnSpecial script.
    val moves = (center.relearn != null && tmMetadata() != null) || center.relearnSpecial != null
    return CenterSupport(
      heal = true,
      nickname = center.nickname != null,
      forget = center.forget != null,
      relearn = moves,
    )
  }

  // Healing skips onCenter, so a successful heal does not call handedOver.
  override fun centerHeal(done: (CenterResult) -> Unit) {
    val center = centerMetadata() ?: return done(CenterResult.FAILED)
    onGame(CenterResult.FAILED, done) { support, calls, battle ->
      centerHeal(support.fns, center, battle, calls)
    }
  }

  // screen = true: an OK nickname result also calls handedOver before done.
  override fun centerNickname(slot: Int, personality: Long, done: (CenterResult) -> Unit) =
    onCenter(done, screen = true) { support, center, calls, battle ->
      centerNickname(support, center, slot, personality, battle, calls)
    }

  override fun centerForget(
    slot: Int,
    personality: Long,
    moveIndex: Int,
    move: Int,
    done: (CenterResult) -> Unit,
  ) = onCenter(done) { support, center, calls, battle ->
    centerForget(support, center, slot, personality, moveIndex, move, battle, calls)
  }

  /**
   * Shared path for center actions: needs center metadata, runs [work] in the game and reports the
   * result; with [screen], a successful action also calls [handedOver].
   */
  private fun onCenter(
    done: (CenterResult) -> Unit,
    screen: Boolean = false,
    work: (FieldItemFns, PokemonCenter.Found, GameCalls, Boolean) -> CenterResult,
  ) {
    // Metadata is read when the action is requested, before the game callback runs, and a missing
    // entry fails without touching the session.
    val center = centerMetadata() ?: return done(CenterResult.FAILED)
    onGame(CenterResult.FAILED, { result ->
      if (screen && result == CenterResult.OK) handedOver()
      done(result)
    }) { support, calls, battle -> work(support.fns, center, calls, battle) }
  }

  /**
   * Runs [work] through [GameSession.requestField] and delivers its result while the same session
   * is still current, or delivers [failed] at once when there is no session or no field support.
   * Inside a battle the result goes through [fieldActionBattleResult] first.
   */
  fun <T> onGame(
    failed: T,
    done: (T) -> Unit,
    work: (FieldItemSupport, GameCalls, Boolean) -> T,
  ) {
    // The session is read once and reused for the identity check at delivery; support is only read
    // when a session exists.
    val game = session()
    val fns = game?.let { support() }
    if (game == null || fns == null) return done(failed)
    // The battle flag is read at request time and later decides whether NOT_NOW becomes IN_BATTLE,
    // even if the battle state changes before delivery.
    val battle = inBattle()
    // work's Boolean is the second value requestField passes to this callback, not the battle flag
    // read above.
    game.requestField(battle) { calls, windowBusy ->
      // A throwing work() reports [failed] instead.
      val result = runCatching { work(fns, calls, windowBusy) }
        .onFailure { Logs.w("item use failed", it) }
        .getOrDefault(failed)
      Logs.i("item use: $result")
      deliverIfCurrent(game) { done(if (battle) fieldActionBattleResult(result) else result) }
    }
  }

  // deliver schedules the callback; the session is compared by identity when it runs, and if
  // another session has taken over, result is dropped and done is never called.
  internal fun deliverIfCurrent(game: GameSession, result: () -> Unit) {
    deliver { if (session() === game) result() }
  }

  override fun use(itemId: Int, done: (ItemUseOutcome) -> Unit) {
    // Anything canTeach rejects goes straight to useFieldItem with the shared failed default.
    if (!canTeach(itemId)) {
      return onGame(failed, done) { support, calls, battle ->
        useFieldItem(support.fns, itemId, battle, calls)
      }
    }
    // TMs: start the learn screen only while the same game session is still current.
    val tm = tmMetadata() ?: return done(failed)
    // Captured here so the work can give up if the session was replaced before the field callback
    // ran.
    val game = session() ?: return done(failed)
    // IN_GAME is only returned after tmStart reports USED, and only then is handedOver called.
    onGame(failed, { result ->
      if (result.result == ItemUseResult.IN_GAME) handedOver()
      done(result)
    }) { support, calls, battle ->
      if (session() !== game) return@onGame failed
      val started = tmStart(support.fns, tm, itemId, battle, calls)
      if (started != ItemUseResult.USED) ItemUseOutcome(started)
      else {
        // Queues tmFinish 30 frames later with the battle flag false; the outcome returned now is
        // IN_GAME, and tmFinish's answer is only logged.
        game.requestField(false, 30) { inGame, windowBusy ->
          val completed = tmFinish(tm, itemId, inGame, windowBusy)
          // Keep watching the bag return for a bounded number of frames.
          if (completed && tm.bagReturn != 0L) watchTmBagReturn(game, tm, 72000)
          Logs.i("TM screen for $itemId: $completed")
        }
        ItemUseOutcome(ItemUseResult.IN_GAME)
      }
    }
  }

  /**
   * Checks the TM bag return once per frame while the check keeps reporting true, for at most
   * [framesLeft] frames. A failing check stops the watch.
   */
  private fun watchTmBagReturn(owner: GameSession, tm: TmFns, framesLeft: Int) {
    // Counts down by one per scheduled check, so 72000 allows at most 72000 checks; reaching 0
    // ends the watch.
    if (framesLeft == 0) return
    owner.requestField(false, 1) { calls, _ ->
      if (runCatching { tmBagReturnWatch(tm, calls) }.getOrDefault(false)) {
        watchTmBagReturn(owner, tm, framesLeft - 1)
      }
    }
  }

  // tm may be null here; it is only required on the start-and-finish path.
  override fun centerRelearn(slot: Int, personality: Long, done: (CenterResult) -> Unit) {
    val tm = tmMetadata()
    val game = session() ?: return done(CenterResult.FAILED)
    onCenter(done, screen = true) { support, center, calls, battle ->
      if (session() !== game) return@onCenter CenterResult.FAILED
      // No TM table, or one with a bag return: relearn through the center's script when it has one.
      if ((tm?.bagReturn != 0L) && center.relearnSpecial != null)
        return@onCenter centerRelearnScript(support, center, slot, personality, battle, calls)
      // Reached with a null tm only when the center has no relearnSpecial script.
      if (tm == null) return@onCenter CenterResult.FAILED
      val started = centerRelearnStart(support, center, tm, slot, personality, battle, calls)
      // Only OK queues the finish; started is returned either way, so an OK also triggers
      // handedOver through onCenter.
      if (started == CenterResult.OK) {
        // Finish the relearn 30 frames later.
        game.requestField(false, 30) { inGame, windowBusy ->
          val ok =
            centerRelearnFinish(support, center, tm, slot, personality, inGame, windowBusy)
          Logs.i("move relearner for slot $slot: $ok")
        }
      }
      started
    }
  }

  // Failures here carry PartyTargets(FAILED) instead of the shared ItemUseOutcome default.
  override fun targets(itemId: Int, give: Boolean, done: (PartyTargets) -> Unit) =
    onGame(PartyTargets(ItemUseResult.FAILED), done) { support, calls, battle ->
      partyTargets(support, itemId, give, battle, calls)
    }

  override fun useOn(
    itemId: Int,
    target: PartyTarget,
    moveIndex: Int,
    done: (ItemUseOutcome) -> Unit,
  ) = onGame(failed, done) { support, calls, battle ->
    useOnMon(support, itemId, target, moveIndex, battle, calls)
  }

  override fun give(itemId: Int, target: PartyTarget, done: (ItemUseOutcome) -> Unit) =
    onGame(failed, done) { support, calls, battle ->
      giveToMon(support, itemId, target, battle, calls)
    }

  override fun heldItems(done: (PartyTargets) -> Unit) =
    onGame(PartyTargets(ItemUseResult.FAILED), done) { support, calls, _ ->
      partyHeldItems(support, calls)
    }

  override fun take(target: PartyTarget, done: (ItemUseOutcome) -> Unit) =
    onGame(failed, done) { support, calls, battle ->
      takeFromMon(support, target, battle, calls)
    }

  // The package-qualified name sends the call to the imported helper rather than back to this
  // method.
  override fun openPc(done: (ItemUseOutcome) -> Unit) =
    onGame(failed, done) { support, calls, battle ->
      ItemUseOutcome(com.garromex.app.companion.data.openPc(support.fns, battle, calls))
    }
}
