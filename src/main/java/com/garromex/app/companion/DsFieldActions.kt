package com.garromex.app.companion

import com.garromex.app.companion.data.DsBag
import com.garromex.app.companion.data.DsCartFeatures
import com.garromex.app.companion.data.DsTradeEvo
import com.garromex.app.companion.data.DsWildRates
import com.garromex.app.companion.data.FlyResult
import com.garromex.app.companion.data.FlySpot
import com.garromex.app.companion.data.FlyTargets
import com.garromex.app.companion.data.GameCalls
import com.garromex.app.companion.data.Gen4Config
import com.garromex.app.companion.data.GEN4_REPEL_KINDS
import com.garromex.app.companion.data.gen4ConfigFor
import com.garromex.app.companion.data.gen4FlyResult
import com.garromex.app.companion.data.gen4OpenFlySpots
import com.garromex.app.companion.data.readGen4LivePartySlot
import com.garromex.app.companion.data.Gen5Config
import com.garromex.app.companion.data.gen5ConfigFor
import com.garromex.app.companion.data.gen5FlyResult
import com.garromex.app.companion.data.gen5FlySpotAt
import com.garromex.app.companion.data.gen5FlySpots
import com.garromex.app.companion.data.gen5OpenFlySpots
import com.garromex.app.companion.data.readGen5LivePartySlot
import com.garromex.app.companion.data.ItemUseOutcome
import com.garromex.app.companion.data.ItemUseResult
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.Mon
import com.garromex.app.companion.data.PartyTarget
import com.garromex.app.companion.data.PartyTargets
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.TradeEvoResult
import com.garromex.app.game.GameSession

import kotlinx.atomicfu.atomic

/**
 * DS field actions (PC / Fly / repel / bag / trade evolution). Native actions are posted and
 * polled across field frames; results are delivered only while the visit is still current.
 */
open class DsFieldActions(
    private val active: () -> Boolean,
    /** Supplies the live game session, or null. */
    private val session: () -> GameSession?,
    private val snapshot: () -> SnapshotView,
    /** Return the current native field-state value. */
    private val fieldState: () -> Int = { 0 },
    private val cartFeatures: () -> DsCartFeatures = { DsCartFeatures() },
    private val tradeEvoEnabled: () -> Boolean = { false },
    private val handedOver: () -> Unit,
    /** Runs a delivery callback. */
    private val deliver: (() -> Unit) -> Unit,
    /** Called after a successful PC use. */
    private val pcUsed: () -> Unit = {},
    /** Called after a successful Fly. */
    private val flyUsed: () -> Unit = {},
    /** Enqueue a native field action and return its nonzero token, or 0 if refused. */
    private val postAction: (action: Int, a: Int, b: Int, c: Int, d: Int) -> Int,
    /** Return 0 while pending, 1 when done. */
    private val actionStatus: (token: Int) -> Int,
    /** Return the action's result words, or null. */
    private val actionResults: (token: Int) -> IntArray?,
    /** Queue item-effect words before a native bag action. */
    private val setItemEffect: (Int, Int, Int, Int, Int, Int) -> Unit = { _, _, _, _, _, _ -> },
    /** Called by [cancel] after the generation has been bumped. */
    private val cancelNative: () -> Unit = {},
) {
    /** Incremented by [cancel]; captured by DS actions to prevent stale delivery. */
    private val generation = atomic(0)

    /** Invalidates pending deliveries and cancels native work. */
    fun cancel() {
        // The generation is bumped before native cancellation. Any callback that runs during or
        // after cancelNative then sees a stale visit and drops its delivery.
        generation.incrementAndGet()
        cancelNative()
    }

    /** True if the originating visit is still current. */
    private fun isCurrent(visit: Int): Boolean = generation.value == visit

    /** Deliver [block] through the provider only if [visit] is still current. */
    private fun send(visit: Int, block: () -> Unit) = deliver { if (isCurrent(visit)) block() }

    // ---- config ------------------------------------------------------------

    /** [Gen4Config] for the current game, or null if it has no DS wild config. */
    private fun dsConfig(): Gen4Config? = gen4ConfigFor(snapshot().game)

    /** [Gen5Config] for the current game, or null if it has no Gen 5 wild config. */
    private fun gen5Config(): Gen5Config? = gen5ConfigFor(snapshot().game)

    /** Gen 5 fly spots for the current game. */
    private fun gen5Spots(): List<FlySpot> = gen5FlySpots(snapshot().game)

    // ---- availability ----------------------------------------------------

    /** True when PC use is available. */
    fun canPc(): Boolean = active() && (dsConfig() != null || gen5Config() != null)

    /** True when Fly is available. */
    fun canFly(): Boolean = active() && (dsFly() || gen5Fly())

    /** True when DS Fly is available. */
    private fun dsFly(): Boolean = active() && dsConfig()?.flySpots?.isNotEmpty() == true

    /** True when Gen 5 Fly is available. */
    private fun gen5Fly(): Boolean = active() && gen5Config() != null && gen5Spots().isNotEmpty()

    /** True when repel use is available for the loaded game. */
    fun canRepel(): Boolean = active() && DsWildRates.repelKnown(snapshot().game)

    /** True if [itemId] is a usable repel in the current game. */
    fun isRepel(itemId: Int): Boolean = canRepel() && GEN4_REPEL_KINDS.any { it.first == itemId }

    /** True if the bag proxy is available. */
    fun canBag(): Boolean = active() && cartFeatures().bag

    /** True if [itemId] can be used field-safely from the bag proxy. */
    fun canUseBag(itemId: Int): Boolean = canBag() && DsBag.canUse(itemId, cartFeatures().bagGen5)

    /** True if [itemId] can be given to a Pokémon. */
    fun canGiveBag(itemId: Int): Boolean {
        if (!canBag()) return false
        val gen5 = cartFeatures().bagGen5
        val pocket = if (gen5) {
            // The Gen 5 pocket comes from the snapshot's bag list, and the Gen 4 pocket from the
            // config map. An item found in neither passes a null pocket to canGive.
            snapshot().items.firstOrNull { it.itemId == itemId }?.pocket
        } else {
            gen4ConfigFor(snapshot().game)?.itemPockets?.get(itemId)
        }
        return DsBag.canGive(itemId, pocket, gen5)
    }

    /** True if [itemId] is a move-selection item. */
    fun picksMove(itemId: Int): Boolean = canUseBag(itemId) && DsBag.picksMove(itemId, cartFeatures().bagGen5)

    /** True if the native trade-evolution surface is available. */
    fun canTradeEvo(): Boolean = active() && cartFeatures().tradeEvo

    /** True if the native trade-evolution surface is enabled and usable. */
    fun tradeEvoActive(): Boolean = canTradeEvo() && tradeEvoEnabled()

    // ---- shared plumbing ---------------------------------------------------

    /** The first party slot knowing Fly (move 19) as `(slot, personality)`, or null. */
    private fun dsFlyer(): Pair<Int, Long>? {
        val party = snapshot().party
        // Eggs are skipped even when their move list contains Fly.
        val idx = party.indexOfFirst { p -> !p.isEgg && p.moves.any { it.id == 19 } }
            .takeIf { it >= 0 } ?: return null
        return idx to party[idx].personality
    }

    /** Return the current flyer only if it still matches the resolved targets. */
    private fun flyerMatches(targets: FlyTargets): Pair<Int, Long>? {
        val live = dsFlyer() ?: return null
        // Both slot and personality must match the resolved targets. A reordered party or a
        // swapped Pokémon yields null.
        return live.takeIf { it.first == targets.flyerSlot && it.second == targets.flyerPersonality }
    }

    /** True if the live party slot still holds the expected flyer and it knows Fly (move 19). */
    private fun liveFlyerMatches(mon: Mon?, targets: FlyTargets): Boolean =
        mon != null && !mon.isEgg && mon.personality == targets.flyerPersonality &&
            mon.moves.contains(19)

    /** Use a PC, then mark PC use. */
    fun openPc(done: (ItemUseOutcome) -> Unit) {
        if (!canPc()) {
            // This uses deliver rather than send, so the failure is reported even if cancel has
            // already run.
            deliver { done(ItemUseOutcome(ItemUseResult.FAILED)) }
            return
        }
        dsAction(
            action = ACTION_PC,
            args = intArrayOf(0, 0, 0, 0),
            done = { outcome ->
                if (outcome.result == ItemUseResult.USED) {
                    // handedOver and pcUsed run only on USED. handedOver runs first.
                    handedOver()
                    pcUsed()
                }
                done(outcome)
            },
        )
    }

    /** Use a repel from the field. */
    fun useRepel(
        itemId: Int,
        done: (ItemUseOutcome) -> Unit,
    ) {
        // A null session or a non-repel item both deliver FAILED.
        val session = session().takeIf { isRepel(itemId) }
            ?: return deliver { done(ItemUseOutcome(ItemUseResult.FAILED)) }
        val inBattle = snapshot().inBattle
        // The step count comes from the repel table. An item missing from the table delivers
        // FAILED.
        val steps = GEN4_REPEL_KINDS.firstOrNull { it.first == itemId }?.second
            ?: return deliver { done(ItemUseOutcome(ItemUseResult.FAILED)) }
        val visit = generation.value
        session.requestField(inBattle) { calls, _ ->
            if (!isCurrent(visit)) return@requestField
            val outcome = runCatching {
                DsWildRates.useRepel(
                    snapshot().game,
                    calls,
                    itemId,
                    steps,
                    fieldState(),
                )
            }.getOrElse { ex ->
                Logs.i("DS repel failed: $ex")
                // Any exception from the repel call is logged and reported as FAILED, so done is
                // still called.
                ItemUseOutcome(ItemUseResult.FAILED)
            }
            Logs.i("item use (DS): $outcome")
            send(visit) { done(if (inBattle) fieldActionBattleResult(outcome) else outcome) }
        }
    }

    /** Resolve the automatic-reuse repel effect, or null when repels aren't supported. */
    fun prepareAutoRefill(item: Int, added: Int): ((GameCalls, Boolean) -> ItemUseOutcome)? {
        if (!canRepel()) return null
        // The game is captured when the refill is prepared. The field state is read each time the
        // returned effect runs.
        val game = snapshot().game
        return { calls, _ ->
            DsWildRates.useRepel(game, calls, item, added, fieldState(), true)
        }
    }

    // ---- bag jobs -----------------------------------------------------------

    /** Run one native bag action and map its result. */
    private fun <T> dsBagJob(
        itemId: Int,
        args: IntArray,
        notNow: (ItemUseResult) -> T,
        done: (T) -> Unit,
        map: (ret: Long, chosen: Int) -> T,
    ) {
        // mapped is set only when ran sees results. On a timeout, refusal or FAILED outcome it
        // stays null, and done reports notNow with the raw result.
        var mapped: T? = null
        val gen5 = cartFeatures().bagGen5
        // Gen 5 always queues effect words, using a default Effect when the item has none. Gen 4
        // queues nothing, so there is no pre-dispatch step.
        val effect = if (gen5) DsBag.effect(itemId)?.words()
            ?: DsBag.Effect().words() else null
        dsAction(
            action = ACTION_ITEM,
            args = args,
            beforeDispatch = effect?.let { words -> { _: GameCalls ->
                setItemEffect(words[0], words[1], words[2], words[3], words[4], words[5])
                // Returning true lets the action be posted after the effect words are queued.
                true
            } },
            ran = { results ->
                if (results == null) {
                    ItemUseResult.FAILED
                } else {
                    // The result word is read as unsigned 32-bit before widening, so a word with
                    // the high bit set stays positive: -1 becomes 4294967295L rather than -1L.
                    // Word 10 is passed through unchanged as the chosen value.
                    mapped = map(results[9].toUInt().toLong(), results[10])
                    ItemUseResult.USED
                }
            },
            done = { outcome ->
                done(mapped?.takeIf { outcome.result == ItemUseResult.USED } ?: notNow(outcome.result))
            },
        )
    }

    /** Resolve the current party's use or give targets for [itemId]. */
    fun bagTargets(itemId: Int, give: Boolean, done: (PartyTargets) -> Unit) {
        val party = snapshot().party
        val gen5 = cartFeatures().bagGen5
        if (give) {
            // Give targets are computed from the snapshot alone, with 0L in place of a native
            // result word.
            deliver { done(DsBag.targets(itemId, true, 0L, party, gen5)) }
            return
        }
        dsBagJob(
            itemId,
            DsBag.checkArgs(itemId, party.size, gen5),
            notNow = { PartyTargets(it) },
            done = done,
            map = { ret, _ -> DsBag.targets(itemId, false, ret, party, gen5) },
        )
    }

    /** Use or give [itemId] on the targeted party member. */
    fun bagOnMon(mode: Int, itemId: Int, target: PartyTarget, move: Int, done: (ItemUseOutcome) -> Unit) {
        dsBagJob(
            itemId,
            DsBag.args(mode, itemId, target.slot, move, target.personality, snapshot().party.size),
            notNow = { ItemUseOutcome(it) },
            done = done,
            map = { ret, chosen -> DsBag.outcome(mode, ret.toInt(), chosen) },
        )
    }

    /** Resolve held-item rows from the current party. */
    fun heldItems(done: (PartyTargets) -> Unit) {
        deliver { done(DsBag.held(snapshot().party, cartFeatures().bagGen5)) }
    }

    // ---- trade evolution ----------------------------------------------------

    /** Query pending trade-evolution targets, sanitized against the current party. */
    fun tradeEvolveTargets(done: (Map<Long, Int>) -> Unit) {
        if (!tradeEvoActive()) return deliver { done(emptyMap()) }
        val party = snapshot().party
        // targets stays empty unless results arrive. Done ignores the action outcome, so timeouts
        // and failures all deliver an empty map.
        var targets = emptyMap<Long, Int>()
        dsAction(
            action = ACTION_TRADE_EVO,
            args = DsTradeEvo.args(0, 0, 0L, party.size),
            ran = { results ->
                targets = results?.let { DsTradeEvo.targets(it, party) } ?: emptyMap()
                ItemUseResult.USED
            },
            done = { done(targets) },
        )
    }

    /** Evolve one mapped slot by the UID it had when its target map was resolved. */
    fun tradeEvolve(slot: Int, personality: Long, done: (TradeEvoResult) -> Unit) {
        if (!tradeEvoActive()) return deliver { done(TradeEvoResult.FAILED) }
        // The result starts as NOT_NOW, so a poll timeout or refused post delivers NOT_NOW. ran
        // always reports USED so that the evolution result in word 4 decides the outcome. A
        // missing word 4 becomes FAILED.
        var result = TradeEvoResult.NOT_NOW
        dsAction(
            action = ACTION_TRADE_EVO,
            args = DsTradeEvo.args(1, slot, personality, snapshot().party.size),
            ran = { results -> result = results?.getOrNull(4)?.let(DsTradeEvo::result) ?: TradeEvoResult.FAILED
                ItemUseResult.USED
            },
            done = {
                if (it.result == ItemUseResult.FAILED) result = TradeEvoResult.FAILED
                if (result == TradeEvoResult.EVOLVING) handedOver()
                done(result)
            },
        )
    }

    // ---- fly ----------------------------------------------------------------

    /** Dispatch gen-specific Fly target resolution. */
    fun targets(done: (FlyTargets) -> Unit) = when {
        // Gen 5 is checked first, so a game with both configs takes the Gen 5 path.
        gen5Fly() -> gen5Targets(done)
        dsFly() -> dsTargets(done)
        else -> deliver { done(FlyTargets(FlyResult.FAILED)) }
    }

    /** Mark Fly use only for a completed success, then deliver [result]. */
    private fun flyCompleted(result: FlyResult, done: (FlyResult) -> Unit) = done(
        result.also { if (it == FlyResult.OK && active()) flyUsed() },
    )

    /** Dispatch gen-specific Fly launch for [mapsec]. */
    fun fly(mapsec: Int, targets: FlyTargets, done: (FlyResult) -> Unit) {
        if (gen5Fly()) {
            val gen5 = gen5Config()
            val spot = gen5?.let { gen5FlySpotAt(it, mapsec, gen5Spots()) }
            // The flyer is first matched against the snapshot. It is then re-read from live memory
            // just before dispatch, because the party can change between the target query and the
            // launch.
            val expected = flyerMatches(targets)
            // Config and spot failures are reported as FAILED before a missing flyer is reported
            // as NO_FLYER.
            if (gen5 == null || spot == null || !active()) return deliver { done(FlyResult.FAILED) }
            if (expected == null) return deliver { done(FlyResult.NO_FLYER) }
            var cantFlyHere = false
            var liveStateChanged = false
            dsAction(
                action = ACTION_FLY,
                args = intArrayOf(expected.first, spot.mapHeader, 0, 0),
                beforeDispatch = {
                    val live = runCatching {
                        readGen5LivePartySlot(it::read, gen5, targets.flyerSlot)
                    }.getOrNull()
                    (liveFlyerMatches(live, targets)).also { ok ->
                        if (!ok) liveStateChanged = true else handedOver()
                    }
                },
                ran = {
                    cantFlyHere = it != null && it[1] == 0
                    if (cantFlyHere) ItemUseResult.FAILED else ItemUseResult.USED
                },
                done = {
                    flyCompleted(when {
                        // The live-flyer check must come first. When it fails, dispatch is skipped
                        // and the outcome is FAILED, which would otherwise be reported as plain
                        // FAILED instead of NO_FLYER.
                        liveStateChanged -> FlyResult.NO_FLYER
                        it.result == ItemUseResult.USED -> FlyResult.OK
                        it.result == ItemUseResult.IN_BATTLE -> FlyResult.IN_BATTLE
                        it.result == ItemUseResult.NOT_NOW -> FlyResult.NOT_NOW
                        // This is reached only on a FAILED outcome, because ran turns a zero
                        // result word 1 into FAILED. IN_BATTLE and NOT_NOW take precedence over
                        // it.
                        cantFlyHere -> FlyResult.CANT_FLY_HERE
                        else -> FlyResult.FAILED
                    }, done)
                },
            )
            return
        }
        val dsConfig = dsConfig()
        // mapsec is 1-based here, so mapsec 1 selects flySpots[0]. Mapsec 0 or one past the list
        // gives null and fails. This matches the it + 1 numbering of open spots from the target
        // query.
        val dsSpot = dsConfig?.flySpots?.getOrNull(mapsec - 1)
        val expected = flyerMatches(targets)
        if (!dsFly() || dsConfig == null || dsSpot == null || !active()) {
            return deliver { done(FlyResult.FAILED) }
        }
        if (expected == null) return deliver { done(FlyResult.NO_FLYER) }
        var liveFlyerChanged = false
        dsAction(
            action = ACTION_FLY,
            args = intArrayOf(expected.first, dsSpot.mapHeader, dsSpot.x, dsSpot.z),
            beforeDispatch = {
                val live = runCatching {
                    readGen4LivePartySlot(it::read, dsConfig, targets.flyerSlot)
                }.getOrNull()
                (liveFlyerMatches(live, targets)).also { ok ->
                    if (!ok) liveFlyerChanged = true else handedOver()
                }
            },
            done = {
                flyCompleted(when {
                    liveFlyerChanged -> FlyResult.NO_FLYER
                    it.result == ItemUseResult.USED -> FlyResult.OK
                    it.result == ItemUseResult.IN_BATTLE -> FlyResult.IN_BATTLE
                    it.result == ItemUseResult.NOT_NOW -> FlyResult.NOT_NOW
                    else -> FlyResult.FAILED
                }, done)
            },
        )
    }

    /** Begin DS target query and poll until a native result or timeout is ready. */
    private fun dsTargets(done: (FlyTargets) -> Unit) {
        val expected = dsFlyer() ?: return deliver { done(FlyTargets(FlyResult.NO_FLYER)) }
        val inBattle = snapshot().inBattle
        val cfg = dsConfig() ?: return deliver { done(FlyTargets(FlyResult.FAILED)) }
        val session = session() ?: return deliver { done(FlyTargets(FlyResult.FAILED)) }
        val visit = generation.value
        val action = cfg.flySpots.orEmpty()
        session.requestField(inBattle) { _, _ ->
            if (!isCurrent(visit)) return@requestField
            val id = postAction(ACTION_FLY_CHECK, action.size, 0, 0, 0)
            if (id == 0) dsTargetsFinish(inBattle, visit, done, FlyTargets(FlyResult.NOT_NOW))
            else dsTargetsPoll(session, inBattle, visit, cfg, action, expected, done, id, MAX_POLL_FRAMES)
        }
    }

    /** Deliver one DS fly-target result while the visit is still current. */
    private fun dsTargetsFinish(
        inBattle: Boolean,
        visit: Int,
        done: (FlyTargets) -> Unit,
        targets: FlyTargets,
    ) {
        Logs.i("fly targets (DS): $targets")
        // A NOT_NOW during battle is reported as IN_BATTLE, using the battle flag captured when
        // the query began.
        val outcome = if (inBattle && targets.result == FlyResult.NOT_NOW) {
            targets.copy(result = FlyResult.IN_BATTLE)
        } else {
            targets
        }
        send(visit) { done(outcome) }
    }

    /** Poll one native DS Fly-target action token. */
    private fun dsTargetsPoll(
        session: GameSession,
        inBattle: Boolean,
        visit: Int,
        cfg: Gen4Config,
        action: List<FlySpot>,
        expected: Pair<Int, Long>,
        done: (FlyTargets) -> Unit,
        id: Int,
        n: Int,
    ) {
        session.requestField(inBattle) { calls, _ ->
            if (!isCurrent(visit)) return@requestField
            val status = actionStatus(id)
            // Results are fetched only once the status is done. Status 1 with null results falls
            // through to the else branch, so it is never treated as pending.
            val results = if (status == 1) actionResults(id) else null
            if (results != null) {
                // gen4FlyResult is applied to result word 1. Open spots are reported only when it
                // is OK; any other result sends an empty list.
                val result = gen4FlyResult(results[1])
                val open = if (cfg.flagsOff >= 0) gen4OpenFlySpots(calls::read, cfg)
                    else action.indices.filter { results[it + 2] != 0 }.map { it + 1 }
                val targets = FlyTargets(
                    result,
                    if (result != FlyResult.OK) emptyList() else open,
                    expected.first, expected.second,
                )
                dsTargetsFinish(inBattle, visit, done, targets)
            } else if (status == 0 && n > 0) {
                dsTargetsPoll(session, inBattle, visit, cfg, action, expected, done, id, n - 1)
            } else {
                dsTargetsFinish(inBattle, visit, done, FlyTargets(FlyResult.NOT_NOW))
            }
        }
    }

    /** Begin Gen 5 target query and poll until a native result or timeout is ready. */
    private fun gen5Targets(done: (FlyTargets) -> Unit) {
        val expected = dsFlyer() ?: return deliver { done(FlyTargets(FlyResult.NO_FLYER)) }
        val inBattle = snapshot().inBattle
        val cfg = gen5Config() ?: return deliver { done(FlyTargets(FlyResult.FAILED)) }
        val session = session() ?: return deliver { done(FlyTargets(FlyResult.FAILED)) }
        val visit = generation.value
        val action = gen5Spots()
        session.requestField(inBattle) { _, _ ->
            if (!isCurrent(visit)) return@requestField
            // Gen 5 posts no spot count. Open spots are read from memory instead of from result
            // words.
            val id = postAction(ACTION_FLY_CHECK, 0, 0, 0, 0)
            if (id == 0) gen5TargetsFinish(inBattle, visit, done, FlyTargets(FlyResult.NOT_NOW))
            else gen5TargetsPoll(session, inBattle, visit, cfg, action, expected, done, id, MAX_POLL_FRAMES)
        }
    }

    /** Deliver one Gen 5 fly-target result while the visit is still current. */
    private fun gen5TargetsFinish(inBattle: Boolean, visit: Int, done: (FlyTargets) -> Unit, targets: FlyTargets) {
        Logs.i("fly targets (Gen 5): $targets")
        val outcome = if (inBattle && targets.result == FlyResult.NOT_NOW) {
            targets.copy(result = FlyResult.IN_BATTLE)
        } else targets
        send(visit) { done(outcome) }
    }

    /** Poll one native Gen 5 Fly-target action token. */
    private fun gen5TargetsPoll(
        session: GameSession,
        inBattle: Boolean,
        visit: Int,
        cfg: Gen5Config,
        action: List<FlySpot>,
        expected: Pair<Int, Long>,
        done: (FlyTargets) -> Unit,
        id: Int,
        n: Int,
    ) {
        session.requestField(inBattle) { calls, _ ->
            if (!isCurrent(visit)) return@requestField
            val status = actionStatus(id)
            val results = if (status == 1) actionResults(id) else null
            if (results != null) {
                val result = gen5FlyResult(results[1])
                val open = gen5OpenFlySpots(calls::read, cfg, action)
                val targets = FlyTargets(
                    result,
                    if (result != FlyResult.OK) emptyList() else open,
                    expected.first, expected.second,
                )
                gen5TargetsFinish(inBattle, visit, done, targets)
            } else if (status == 0 && n > 0) {
                gen5TargetsPoll(session, inBattle, visit, cfg, action, expected, done, id, n - 1)
            } else {
                gen5TargetsFinish(inBattle, visit, done, FlyTargets(FlyResult.NOT_NOW))
            }
        }
    }

    /** Post one native action and poll its locally owned token. */
    internal fun dsAction(
        action: Int,
        args: IntArray,
        beforeDispatch: ((GameCalls) -> Boolean)? = null,
        ran: ((IntArray?) -> ItemUseResult)? = null,
        done: (ItemUseOutcome) -> Unit,
    ) {
        val session = session().takeIf { active() }
            ?: return deliver { done(ItemUseOutcome(ItemUseResult.FAILED)) }
        // The visit is captured before the field request, so a cancel between scheduling and
        // running drops the result.
        val visit = generation.value
        val inBattle = snapshot().inBattle
        session.requestField(inBattle) { calls, _ ->
            if (!isCurrent(visit)) return@requestField
            // If the pre-dispatch check returns false, nothing is posted and the result is FAILED.
            // A null check always proceeds.
            if (beforeDispatch?.invoke(calls) == false) {
                dsActionFinish(action, visit, done, inBattle, ItemUseResult.FAILED)
                return@requestField
            }
            // Only the first four args are posted, so args must hold at least four values.
            val id = postAction(action, args[0], args[1], args[2], args[3])
            if (id == 0) dsActionFinish(action, visit, done, inBattle, ItemUseResult.NOT_NOW)
            else dsActionPoll(session, inBattle, visit, ran, action, done, id, MAX_POLL_FRAMES)
        }
    }

    /** Deliver one resolved DS action, mapping NOT_NOW to IN_BATTLE during battle. */
    private fun dsActionFinish(
        action: Int,
        visit: Int,
        done: (ItemUseOutcome) -> Unit,
        inBattle: Boolean,
        result: ItemUseResult,
    ) {
        val outcome = ItemUseOutcome(result)
        Logs.i("DS action $action: $outcome")
        send(visit) {
            // The battle flag was captured when the action was requested, not at delivery time.
            done(if (inBattle && outcome.result == ItemUseResult.NOT_NOW) outcome.copy(result = ItemUseResult.IN_BATTLE) else outcome)
        }
    }

    /** Poll one native DS action token and translate its result. */
    private fun dsActionPoll(
        session: GameSession,
        inBattle: Boolean,
        visit: Int,
        ran: ((IntArray?) -> ItemUseResult)?,
        action: Int,
        done: (ItemUseOutcome) -> Unit,
        id: Int,
        n: Int,
    ) {
        session.requestField(inBattle) { _, _ ->
            if (!isCurrent(visit)) return@requestField
            when (actionStatus(id)) {
                // Polling starts at MAX_POLL_FRAMES and counts down to 0, so a pending action gets
                // up to 31 status reads before it is reported as NOT_NOW. Any status other than 0
                // or 1 also ends as NOT_NOW.
                0 -> if (n > 0) dsActionPoll(session, inBattle, visit, ran, action, done, id, n - 1)
                    else dsActionFinish(action, visit, done, inBattle, ItemUseResult.NOT_NOW)
                // Status 1 with no ran callback counts as USED. With ran, it receives whatever
                // actionResults returns, including null.
                1 -> dsActionFinish(action, visit, done, inBattle, ran?.invoke(actionResults(id)) ?: ItemUseResult.USED)
                else -> dsActionFinish(action, visit, done, inBattle, ItemUseResult.NOT_NOW)
            }
        }
    }

    companion object {
        /** Native action kind: open the PC. */
        const val ACTION_PC = 1

        /** Native action kind: query open Fly destinations. */
        const val ACTION_FLY_CHECK = 2

        /** Native action kind: fly to a destination. */
        const val ACTION_FLY = 3

        /** Native action kind: bag item use or give. */
        const val ACTION_ITEM = 4

        /** Native action kind: trade evolution. */
        const val ACTION_TRADE_EVO = 5

        /** Field frames to poll a native action before giving up. */
        const val MAX_POLL_FRAMES = 30
    }
}
