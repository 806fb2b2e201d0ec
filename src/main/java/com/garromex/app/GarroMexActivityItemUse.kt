/*
 * Routes the companion window's item, party, box, trade-evolution and PC requests to one of three
 * backends chosen per ROM: Game Boy field support, the DS game's own calls, or the owner's shared
 * fallbacks. Each capability check (`can*`, `picks*`, `marked`) takes the same branch order as its
 * matching action, so the window can ask first and then act. Game Boy party and box changes start
 * a worker thread, make a save backup, queue a field job on the engine's session, and post the
 * result back on the UI thread. Crystal party swaps and `onGbBoxes` share the owner's
 * `gbBoxesBackedUp` flag, so after one successful backup neither backs up again. Quick hatch,
 * center, PP boost, repel and badge members pass straight through to `quickHatch`.
 */
package com.garromex.app

import android.util.Log
import com.garromex.app.companion.FeatureTips
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.TipId
import com.garromex.app.companion.data.BoxChangeResult
import com.garromex.app.companion.data.BoxMoveResult
import com.garromex.app.companion.data.BoxSortResult
import com.garromex.app.companion.data.BoxSwapResult
import com.garromex.app.companion.data.CenterResult
import com.garromex.app.companion.data.DsWildRates
import com.garromex.app.companion.data.GameCalls
import com.garromex.app.companion.data.GbBoxMoves
import com.garromex.app.companion.data.GbField
import com.garromex.app.companion.data.GEN4_REPEL_KINDS
import com.garromex.app.companion.data.HatchResult
import com.garromex.app.companion.data.ItemUseOutcome
import com.garromex.app.companion.data.ItemUseResult
import com.garromex.app.companion.data.MoveOrderResult
import com.garromex.app.companion.data.PartySwapResult
import com.garromex.app.companion.data.PartyTarget
import com.garromex.app.companion.data.PartyTargets
import com.garromex.app.companion.data.PcItemResult
import com.garromex.app.companion.data.PokedexSource
import com.garromex.app.companion.data.TradeEvoResult
import com.garromex.app.companion.data.activeNativeConfig
import com.garromex.app.companion.data.boxSwapFor
import com.garromex.app.companion.fieldActionBattleResult
import com.garromex.app.companion.data.gen4ConfigFor
import com.garromex.app.companion.data.gen5ConfigFor

/** Item, party, box, trade-evolution and PC actions for the companion window, picked per system. */
internal class GarroMexActivityItemUse(private val owner: GarroMexActivity) : ItemUse {
    /** Quick hatch, center, PP boost, repel and badge calls are handed to this. */
    private val quickHatch = owner.quickHatchUse
    /**
     * One shared FAILED outcome for the DS repel path. It is returned both when the engine is not
     * running and when the repel call throws.
     */
    private val failed = ItemUseOutcome(ItemUseResult.FAILED)

    /**
     * A field job of the engine's game: [run] gets the game's calls at the next free field frame of
     * the companion runtime's session, with `notNow` true while a battle or the game's menus hold it.
     */
    private fun EmulatorEngine.requestFieldItemJob(inBattleNow: Boolean, run: (GameCalls, Boolean) -> Unit) {
        // With no companion or no session, nothing is queued and `run` is never invoked.
        // `inBattleNow` is passed on so the session can decide whether `notNow` holds.
        owner.companion?.session?.requestField(inBattleNow, run = run)
    }

    /** DS repels need a known repel item id. */
    private fun dsRepel(itemId: Int): Boolean {
        // The known-repel gate is checked before the table. Only the first element of each
        // `GEN4_REPEL_KINDS` pair is matched here; `use` reads the second element as the step
        // count.
        if (!owner.dsRepelKnown()) return false
        return GEN4_REPEL_KINDS.any { it.first == itemId }
    }

    /** DS held items need the bag actions and the game's calls. */
    private fun dsBag(): Boolean = owner.dsFieldActions.canBag() && dsCalls()

    /** DS bag use/give go through the game's calls. */
    private fun dsUse(itemId: Int) = dsCalls() && owner.dsFieldActions.canUseBag(itemId)
    /**
     * `dsCalls()` is evaluated first in both helpers, so `dsFieldActions` is only consulted when
     * DS game calls are available.
     */
    private fun dsGive(itemId: Int) = dsCalls() && owner.dsFieldActions.canGiveBag(itemId)

    /** Game Boy games can use the bag items their field support allows. */
    private fun gbUse(itemId: Int) = owner.romIsGameBoy && owner.gbItemField()?.bagUse?.usable(itemId) == true

    /**
     * True if any backend accepts the item, tried in this order: Game Boy bag, DS repel, DS bag
     * use, shared. The order matches the branches `use` and `useOn` take.
     */
    override fun canUse(itemId: Int): Boolean =
        gbUse(itemId) || dsRepel(itemId) || dsUse(itemId) || owner.sharedItemUse.canUse(itemId)

    /**
     * DS give takes precedence; otherwise the shared item use decides.
     */
    override fun canGive(itemId: Int): Boolean = dsGive(itemId) || owner.sharedItemUse.canGive(itemId)

    /** Items that get a mark in the bag. */
    override fun marked(itemId: Int): Boolean = gbUse(itemId) || dsRepel(itemId) || dsUse(itemId) ||
        dsGive(itemId) || owner.sharedItemUse.marked(itemId)

    /** Whether using the item needs a party member picked. */
    override fun picksMon(itemId: Int): Boolean {
        // On Game Boy only the field's bag use answers. A missing field gives false, with no
        // fallback to the shared item use.
        if (owner.romIsGameBoy) {
            val b = owner.gbItemField()?.bagUse ?: return false
            return b.picksMon(itemId)
        }
        return dsUse(itemId) || owner.sharedItemUse.picksMon(itemId)
    }

    /** Whether using the item needs a move picked. */
    override fun picksMove(itemId: Int): Boolean {
        if (owner.romIsGameBoy) {
            val b = owner.gbItemField()?.bagUse ?: return false
            return b.picksMove(itemId)
        }
        // DS move picking is asked only when game calls exist. A false answer still falls through
        // to the shared check.
        if (dsCalls() && owner.dsFieldActions.picksMove(itemId)) return true
        return owner.sharedItemUse.picksMove(itemId)
    }

    override fun use(itemId: Int, done: (ItemUseOutcome) -> Unit) {
        // Branch order is Game Boy bag, DS repel, then shared. A DS bag item that is not a repel
        // goes to the shared `use` here; the DS bag path is only taken in `useOn`, `give` and
        // `take`.
        if (gbUse(itemId)) {
            // Read before the job is queued. The window closes only when this is true and the job
            // reports IN_GAME or USED, so an item with `inGame` false that returns USED keeps the
            // window open.
            val inGame = owner.gbItemField()?.bagUse?.inGame(itemId) == true
            owner.gbItemJob(
                notNow = ItemUseOutcome(ItemUseResult.NOT_NOW),
                deliver = { out ->
                    if (inGame && (out.result == ItemUseResult.IN_GAME || out.result == ItemUseResult.USED)) {
                        owner.closeCompanionWindow()
                    }
                    done(out)
                },
            ) { f, j -> f.useItem(j, itemId, null, 0) }
            return
        }
        if (dsRepel(itemId)) {
            // A stopped or missing engine fails at once without queuing anything.
            if (owner.engine == null || !owner.engine!!.running) return done(failed)
            // Runs as a field job; when started in battle the outcome is reported as a battle result.
            val inBattle = owner.telemetry.snapshot.value.inBattle
            // `first` cannot miss here because `dsRepel` has just matched this id against the same
            // table.
            val (_, steps) = GEN4_REPEL_KINDS.first { it.first == itemId }
            owner.engine!!.requestFieldItemJob(inBattleNow = inBattle) { calls, _ ->
                val outcome = runCatching {
                    // The game id and `fieldState` are read again at job time, while `steps` comes
                    // from the repel table entry.
                    DsWildRates.useRepel(owner.telemetry.snapshot.value.game, calls, itemId, steps, owner.engine!!.fieldState)
                }.getOrElse {
                    Log.e("garromex", "repel failed", it)
                    failed
                }
                Log.i("garromex", "item use (DS): $outcome")
                // `done` always runs on the UI thread. A repel started in battle is converted by
                // `fieldActionBattleResult`.
                owner.runOnUiThread { done(if (inBattle) fieldActionBattleResult(outcome) else outcome) }
            }
            return
        }
        owner.sharedItemUse.use(itemId, done)
    }

    override fun targets(itemId: Int, give: Boolean, done: (PartyTargets) -> Unit) {
        if (owner.romIsGameBoy) {
            // On Game Boy, giving always fails at once; only use targets are fetched, through a
            // Game Boy item job.
            if (give) done(PartyTargets(ItemUseResult.FAILED)) else
                owner.gbItemJob(
                    notNow = PartyTargets(ItemUseResult.NOT_NOW),
                    deliver = done,
                    run = { f, j -> f.itemTargets(j, itemId) },
                )
            return
        }
        // The give flag selects which DS check applies (`dsGive` or `dsUse`), and the same flag is
        // passed on to `bagTargets`.
        if (if (give) dsGive(itemId) else dsUse(itemId)) owner.dsFieldActions.bagTargets(itemId, give, done)
        else owner.sharedItemUse.targets(itemId, give, done)
    }

    override fun useOn(itemId: Int, target: PartyTarget, moveIndex: Int, done: (ItemUseOutcome) -> Unit) {
        if (owner.romIsGameBoy) {
            owner.gbItemJob(
                notNow = ItemUseOutcome(ItemUseResult.NOT_NOW),
                deliver = { out ->
                    if (out.result == ItemUseResult.TEACHING || out.result == ItemUseResult.USING_IN_GAME) {
                        owner.closeCompanionWindow()
                    }
                    done(out)
                },
            ) { f, j -> f.useItem(j, itemId, target, moveIndex) }
            return
        }
        // `useOn` passes 1 to `bagOnMon`, `give` passes 2 and `take` passes 3, together with the
        // item, target and move index.
        if (dsUse(itemId)) owner.dsFieldActions.bagOnMon(1, itemId, target, moveIndex, done)
        else owner.sharedItemUse.useOn(itemId, target, moveIndex, done)
    }

    override fun give(itemId: Int, target: PartyTarget, done: (ItemUseOutcome) -> Unit) {
        if (dsGive(itemId)) owner.dsFieldActions.bagOnMon(2, itemId, target, 0, done)
        else owner.sharedItemUse.give(itemId, target, done)
    }

    /**
     * Taking held items is offered through the DS bag when available, otherwise by the shared item
     * use.
     */
    override fun canTake(): Boolean = dsBag() || owner.sharedItemUse.canTake()

    override fun heldItems(done: (PartyTargets) -> Unit) =
        if (dsBag()) owner.dsFieldActions.heldItems(done) else owner.sharedItemUse.heldItems(done)

    /**
     * `take` passes item 0 and move index 0, since only the target is chosen.
     */
    override fun take(target: PartyTarget, done: (ItemUseOutcome) -> Unit) =
        if (dsBag()) owner.dsFieldActions.bagOnMon(3, 0, target, 0, done)
        else owner.sharedItemUse.take(target, done)

    override fun canReorderMoves(): Boolean {
        // Reordering moves is refused on DS and Game Boy, with no running engine, or during
        // battle, before field support is looked at.
        if (owner.romIsNds || owner.romIsGameBoy ||
            owner.engine == null || !owner.engine!!.running || owner.telemetry.snapshot.value.inBattle
        ) return false
        // Needs both party functions and bag actions in the field support's function set; a
        // missing support or function set gives false.
        return owner.fieldItemSupport()?.let { it.fns?.party != null && it.fns.bagActions } == true
    }

    /**
     * `canReorderMoves` is not checked again here. `onGame` falls back to FAILED, and its battle
     * flag is forwarded to the data-layer `reorderMoves`.
     */
    override fun reorderMoves(
        slot: Int,
        personality: Long,
        from: Int,
        to: Int,
        done: (MoveOrderResult) -> Unit,
    ) =
        owner.sharedItemUse.onGame(MoveOrderResult.FAILED, done) { s, j, battle ->
            com.garromex.app.companion.data.reorderMoves(s.fns, slot, personality, from, to, battle, j)
        }

    override fun canReorderParty(): Boolean {
        // Game Boy needs a party-swap field; other systems defer to the party actions.
        return if (owner.romIsGameBoy) owner.gbPartySwapField() != null else owner.partyActions.canReorderParty()
    }

    override fun reorderParty(a: Int, b: Int, done: (PartySwapResult) -> Unit) {
        // Everything below applies to Game Boy only.
        if (!owner.romIsGameBoy) return owner.partyActions.reorderParty(a, b, done)
        val field = owner.gbPartySwapField()
        val rom = owner.rom
        val s = owner.telemetry.snapshot.value
        if (field == null || rom == null || owner.engine == null || !owner.engine!!.running) {
            return done(PartySwapResult.FAILED)
        }
        // Missing prerequisites report FAILED before IN_BATTLE is checked. Equal slots or slots
        // outside the snapshot party also fail; with 3 members, a=1 and b=3 gives FAILED.
        if (s.inBattle) return done(PartySwapResult.IN_BATTLE)
        if (a == b || a !in s.party.indices || b !in s.party.indices) return done(PartySwapResult.FAILED)
        // Both personalities come from the same snapshot used to validate the indices, and are
        // handed to `swapParty` along with them.
        val idA = s.party[a].personality
        val idB = s.party[b].personality
        // Only the Crystal engine backs up the save before a party swap and drops rewind
        // afterwards.
        val pksCrystal = field is GbField.CrystalEngine
        Thread {
            // The flag is shared with `onGbBoxes`. A failed backup leaves it false and reports
            // FAILED, so the next attempt tries the backup again.
            if (pksCrystal && !owner.gbBoxesBackedUp) {
                owner.gbBoxesBackedUp = owner.backUpSaveNow(rom)
                if (!owner.gbBoxesBackedUp) {
                    owner.runOnUiThread { done(PartySwapResult.FAILED) }
                    return@Thread
                }
            }
            // The engine is read again on the worker; if it has gone, no job is queued and `done`
            // is not called.
            owner.engine?.requestFieldItemJob(inBattleNow = false) { calls, notNow ->
                val result = if (notNow) {
                    PartySwapResult.NOT_NOW
                } else {
                    runCatching {
                        field.swapParty(calls, a, idA, b, idB)
                    }.getOrElse {
                        Log.e("garromex", "Game Boy party switch failed", it)
                        PartySwapResult.FAILED
                    }
                }
                // Rewind is dropped whenever the job actually ran, including when the swap threw
                // and was reported as FAILED.
                if (pksCrystal && !notNow) MgbaCore.pkRewindDrop()
                Log.i("garromex", "Game Boy party switch: $result")
                owner.runOnUiThread { done(result) }
            }
        }.start()
    }

    override fun canSwapBox(): Boolean = owner.gbBoxField() != null ||
        (!owner.romIsGameBoy && owner.partyActions.canSwapBox())

    override fun boxMovesCurrentOnly(): Boolean = owner.romIsGameBoy

    override fun canChangeBox(): Boolean = owner.gbBoxField() != null

    /**
     * Unlike `onGbBoxes`, a box change backs up the save on every call, and a failed backup
     * reports NO_BACKUP rather than FAILED.
     */
    override fun changeBox(box: Int, done: (BoxChangeResult) -> Unit) {
        val des = owner.gbBoxField()
        val rom = owner.rom
        if (des == null || rom == null || owner.engine == null || !owner.engine!!.running) {
            return done(BoxChangeResult.FAILED)
        }
        if (owner.telemetry.snapshot.value.inBattle) return done(BoxChangeResult.IN_BATTLE)
        Thread {
            if (!owner.backUpSaveNow(rom)) {
                owner.runOnUiThread { done(BoxChangeResult.NO_BACKUP) }
                return@Thread
            }
            owner.engine?.requestFieldItemJob(inBattleNow = false) { calls, notNow ->
                val result = if (notNow) {
                    BoxChangeResult.NOT_NOW
                } else {
                    runCatching {
                        des.pcChangeBox(calls, box)
                    }.getOrElse {
                        Log.e("garromex", "Game Boy box change failed", it)
                        BoxChangeResult.FAILED
                    }
                }
                // As in the other Game Boy jobs, rewind is dropped only when the job ran, not when
                // it was held back.
                if (!notNow) MgbaCore.pkRewindDrop()
                Log.i("garromex", "Game Boy box change to $box: $result")
                owner.runOnUiThread { done(result) }
            }
        }.start()
    }

    override fun canMoveBetweenBoxes(): Boolean = owner.gbBoxMoveField() != null

    override fun moveBetweenBoxes(
        from: Int,
        slot: Int,
        personality: Long,
        to: Int,
        done: (BoxMoveResult) -> Unit,
    ) {
        // Same guard order as `changeBox`: missing field, ROM or running engine is FAILED, then
        // battle is IN_BATTLE, then a fresh backup is made on the worker.
        val des = owner.gbBoxMoveField()
        val rom = owner.rom
        if (des == null || rom == null || owner.engine == null || !owner.engine!!.running) {
            return done(BoxMoveResult.FAILED)
        }
        if (owner.telemetry.snapshot.value.inBattle) return done(BoxMoveResult.IN_BATTLE)
        Thread {
            if (!owner.backUpSaveNow(rom)) {
                owner.runOnUiThread { done(BoxMoveResult.NO_BACKUP) }
                return@Thread
            }
            owner.engine?.requestFieldItemJob(inBattleNow = false) { calls, notNow ->
                val result = if (notNow) {
                    BoxMoveResult.NOT_NOW
                } else {
                    runCatching {
                        des.pcMoveBetweenBoxes(calls, from, slot, personality, to)
                    }.getOrElse {
                        Log.e("garromex", "Game Boy box move failed", it)
                        BoxMoveResult.FAILED
                    }
                }
                if (!notNow) MgbaCore.pkRewindDrop()
                Log.i("garromex", "Game Boy box move $from:$slot -> $to: $result")
                owner.runOnUiThread { done(result) }
            }
        }.start()
    }

    /**
     * Sorting is offered only off Game Boy, under the same condition as box swapping.
     */
    override fun canSortBoxes(): Boolean = !owner.romIsGameBoy && owner.partyActions.canSwapBox()

    /** Sorts the boxes through the game's calls, using national dex numbers when the Pokedex tables are known. */
    override fun sortBoxes(done: (BoxSortResult) -> Unit) {
        // Battle state and Pokedex tables are taken at request time; `activeNativeConfig` is read
        // again inside the job for the box functions.
        val inBattle = owner.telemetry.snapshot.value.inBattle
        val tables = activeNativeConfig?.pokedex
        Thread {
            // Without Pokedex tables, every species maps to national number 0.
            val nationalOf: (Int) -> Int = tables?.let { t -> { sp -> PokedexSource.nationalOf(t, sp) } } ?: { 0 }
            // Looked up once on the worker before the game job runs.
            nationalOf(1)
            owner.sharedItemUse.onGame(BoxSortResult.FAILED, { r ->
                // A job held back while a battle was on is reported as IN_BATTLE.
                done(if (inBattle && r == BoxSortResult.NOT_NOW) BoxSortResult.IN_BATTLE else r)
            }) { s, j, battle ->
                val fns = boxSwapFor(s.fns, activeNativeConfig)
                if (fns == null) BoxSortResult.FAILED
                else com.garromex.app.companion.data.sortBoxes(s.fns, fns, battle, j, nationalOf)
            }
        }.start()
    }

    override fun swapBox(
        box: Int,
        slot: Int,
        boxPersonality: Long,
        partySlot: Int,
        partyPersonality: Long,
        done: (BoxSwapResult) -> Unit,
    ) {
        // Game Boy swaps ignore `box` and act on the current box only, matching
        // `boxMovesCurrentOnly`.
        if (owner.romIsGameBoy) {
            return onGbBoxes(done) { b, j ->
                b.swap(j, slot, boxPersonality, partySlot, partyPersonality)
            }
        }
        owner.partyActions.swapBox(box, slot, boxPersonality, partySlot, partyPersonality, done)
    }

    override fun depositToBox(partySlot: Int, partyPersonality: Long, box: Int, done: (BoxSwapResult) -> Unit) {
        if (owner.romIsGameBoy) {
            // The Game Boy deposit also ignores `box` and goes into the current box.
            return onGbBoxes(done) { b, j -> b.deposit(j, partySlot, partyPersonality) }
        }
        owner.partyActions.depositToBox(partySlot, partyPersonality, box, done)
    }

    override fun withdrawFromBox(box: Int, slot: Int, boxPersonality: Long, done: (BoxSwapResult) -> Unit) {
        if (owner.romIsGameBoy) {
            // The Game Boy withdrawal takes from the current box by slot, and `boxPersonality` is
            // passed along with the slot.
            return onGbBoxes(done) { b, j -> b.withdraw(j, slot, boxPersonality) }
        }
        owner.partyActions.withdrawFromBox(box, slot, boxPersonality, done)
    }

    // ---- Trade evolution ----

    private fun dsTradeEvo() = owner.dsTradeEvoKnown() && dsCalls()
    /**
     * A Game Boy trade field is enough here; the trade-evolution preference is checked separately
     * by each caller.
     */
    private fun gbTradeEvo() = owner.gbTradeField() != null

    /**
     * Priority is DS calls, then Game Boy, then the general trade evolutions. On Game Boy the
     * preference is re-read on every call.
     */
    override fun canTradeEvolve(): Boolean =
        if (dsTradeEvo()) owner.dsFieldActions.tradeEvoActive()
        else if (gbTradeEvo()) Prefs(owner).tradeEvolutions
        else owner.tradeEvolutions.canTradeEvolve()

    override fun tradeEvolveTargets(done: (Map<Long, Int>) -> Unit) {
        if (dsTradeEvo()) owner.dsFieldActions.tradeEvolveTargets(done)
        else if (gbTradeEvo()) {
            // With the preference off or no Game Boy fields, an empty map is delivered, so `done`
            // is always called on this branch.
            if (Prefs(owner).tradeEvolutions) owner.gameBoyFields()?.tradeTargets(done) ?: done(emptyMap())
            else done(emptyMap())
        } else owner.tradeEvolutions.tradeEvolveTargets(done)
    }

    override fun tradeEvolve(slot: Int, personality: Long, done: (TradeEvoResult) -> Unit) {
        if (dsTradeEvo()) owner.dsFieldActions.tradeEvolve(slot, personality, done)
        else if (gbTradeEvo()) {
            // With the preference off or no Game Boy fields, the result is FAILED.
            if (Prefs(owner).tradeEvolutions) owner.gameBoyFields()?.tradeEvolve(slot, personality, done)
                ?: done(TradeEvoResult.FAILED)
            else done(TradeEvoResult.FAILED)
        } else owner.tradeEvolutions.tradeEvolve(slot, personality, done)
    }

    /** Shared guards and worker for the Game Boy party/box moves: the save is backed up once before the first move. */
    private fun onGbBoxes(done: (BoxSwapResult) -> Unit, move: (GbBoxMoves, GameCalls) -> BoxSwapResult) {
        // Uses the box field for the guards and for `pcMove`. These guards mirror `changeBox`,
        // except that the backup is made only once.
        val back = owner.gbBoxField()
        val rom = owner.rom
        if (back == null || rom == null || owner.engine == null || !owner.engine!!.running) {
            return done(BoxSwapResult.FAILED)
        }
        if (owner.telemetry.snapshot.value.inBattle) return done(BoxSwapResult.IN_BATTLE)
        Thread {
            if (!owner.gbBoxesBackedUp) {
                owner.gbBoxesBackedUp = owner.backUpSaveNow(rom)
                if (!owner.gbBoxesBackedUp) {
                    owner.runOnUiThread { done(BoxSwapResult.FAILED) }
                    return@Thread
                }
            }
            owner.engine?.requestFieldItemJob(inBattleNow = false) { calls, notNow ->
                val outcome = if (notNow) {
                    BoxSwapResult.NOT_NOW
                } else {
                    runCatching {
                        // `pcMove` supplies the `GbBoxMoves` handle, and `move` runs with the same
                        // game calls the job received.
                        back.pcMove(calls) { move(it, calls) }
                    }.getOrElse {
                        Log.e("garromex", "Game Boy box move failed", it)
                        BoxSwapResult.FAILED
                    }
                }
                if (!notNow) MgbaCore.pkRewindDrop()
                Log.i("garromex", "Game Boy box move: $outcome")
                owner.runOnUiThread { done(outcome) }
            }
        }.start()
    }

    /** The PC opens through the game's calls on DS, otherwise through the shared PC. */
    override fun canPc(): Boolean = dsCalls() || owner.sharedPc.available()

    /** PC item storage is Game Boy only. */
    override fun canPcItems(): Boolean = owner.romIsGameBoy && owner.gbPcItemsField() != null

    /**
     * Guards, threading and result delivery are left to the owner's `onGbPcItems`; the lambda only
     * chooses the withdraw call.
     */
    override fun withdrawPcItem(itemId: Int, quantity: Int, stack: Int, done: (PcItemResult) -> Unit) =
        owner.onGbPcItems(done) { p, j -> p.withdraw(j, itemId, quantity, stack) }

    /**
     * Whether a pocket can be deposited from is asked of the Game Boy PC items. Off Game Boy, or
     * with no field, it is false.
     */
    override fun depositsPcItem(pocket: Int): Boolean =
        owner.romIsGameBoy && owner.gbPcItemsField()?.pcItems?.deposits(pocket) == true

    override fun depositPcItem(itemId: Int, quantity: Int, pocket: Int, stack: Int, done: (PcItemResult) -> Unit) =
        owner.onGbPcItems(done) { p, j -> p.deposit(j, itemId, quantity, pocket, stack) }

    override fun openPc(done: (ItemUseOutcome) -> Unit) {
        if (!dsCalls()) return owner.sharedPc.open(done)
        // Only a USED result closes the window and records the PC tip; other outcomes are passed
        // on unchanged.
        owner.dsAction(1, intArrayOf(0, 0, 0, 0)) { out ->
            if (out.result == ItemUseResult.USED) {
                owner.closeCompanionWindow()
                FeatureTips.used(TipId.PC)
            }
            done(out)
        }
    }

    /** DS games whose Gen IV/V config is known can run the game's own calls. */
    private fun dsCalls(): Boolean = owner.romIsNds && !owner.dsperate &&
        (gen4ConfigFor(owner.telemetry.snapshot.value.game) != null ||
            gen5ConfigFor(owner.telemetry.snapshot.value.game) != null)

    // ---- Quick hatch and PP boosts ----

    override fun boostsPp(itemId: Int)= quickHatch.boostsPp(itemId)
    /**
     * Hatching is decided and run entirely by `quickHatch`.
     */
    override fun canHatch() = quickHatch.canHatch()
    override fun hatch(slot: Int, personality: Long, done: (HatchResult) -> Unit) = quickHatch.hatch(slot, personality, done)

    // ---- Pokemon Center ----

    override fun center() = quickHatch.center()
    /**
     * Each center action forwards its arguments to `quickHatch` unchanged.
     */
    override fun centerHeal(done: (CenterResult) -> Unit) = quickHatch.centerHeal(done)
    override fun centerNickname(slot: Int, personality: Long, done: (CenterResult) -> Unit) =
        quickHatch.centerNickname(slot, personality, done)
    override fun centerRelearn(slot: Int, personality: Long, done: (CenterResult) -> Unit) =
        quickHatch.centerRelearn(slot, personality, done)
    override fun centerForget(slot: Int, personality: Long, moveIndex: Int, move: Int, done: (CenterResult) -> Unit) =
        quickHatch.centerForget(slot, personality, moveIndex, move, done)

    // ---- Repel and badges ----

    override val repelVar get() = quickHatch.repelVar
    /**
     * Each badge is read from `quickHatch` on every access, not cached here.
     */
    override val centerBadge get() = quickHatch.centerBadge

    override val actionBadge get() = quickHatch.actionBadge

    override val evolveBadge get() = quickHatch.evolveBadge

    override val relearnBadge get() = quickHatch.relearnBadge

    override val partyBadge get() = quickHatch.partyBadge

    /**
     * Both badge lookups and repel step counts come straight from `quickHatch`.
     */
    override fun useBadge(itemId: Int) = quickHatch.useBadge(itemId)

    override fun repelSteps(v: Int) = quickHatch.repelSteps(v)
}
