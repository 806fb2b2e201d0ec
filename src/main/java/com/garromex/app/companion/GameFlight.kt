/*
 * Manages player flight for a game session: it decides whether flight is available, pushes flight
 * configuration and allowed-area bitmaps to FlightCore, and runs manual take-off, landing and
 * scenic route flights. Game work goes through session.postForward or session.requestField
 * callbacks. Results for the UI go through deliver and are dropped once closed is set or the
 * generation counter has moved on. sync is meant to be called repeatedly and keeps at most one
 * configuration post and one area request pending, using atomic tokens. afterFrame copies
 * core.flightState into observedState and bumps a Compose-observed revision.
 */
package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.Prefs
import com.garromex.app.companion.data.FieldItemSupport
import com.garromex.app.companion.data.FlightArea
import com.garromex.app.companion.data.FlightVehicle
import com.garromex.app.companion.data.FlyResult
import com.garromex.app.companion.data.FlyTargets
import com.garromex.app.companion.data.GameCalls
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.ScenicFly
import com.garromex.app.companion.data.flightAllowed
import com.garromex.app.companion.data.flightCheck
import com.garromex.app.companion.data.flightResult
import com.garromex.app.game.FlightCore
import com.garromex.app.game.GameSession
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.TimeSource

class GameFlight(
    private val session: GameSession,
    private val core: FlightCore,
    private val prefs: Prefs,
    private val readSupport: () -> FieldItemSupport?,
    private val kind: () -> GameKind,
    private val retail: () -> Boolean,
    private val inBattle: () -> Boolean,
    private val standing: () -> Boolean,
    private val riding: () -> Boolean,
    private val bike: () -> Int?,
    private val useItem: (Int) -> Unit,
    private val keeper: FlightArea.Keeper,
    private val deliver: (() -> Unit) -> Unit,
    private val tookOff: (Boolean) -> Unit,
    private val turned: () -> Unit,
    private val askStyle: () -> Unit,
    dispatcher: CoroutineDispatcher = Dispatchers.Main
) {
    /**
     * Set once by close; after that, public entry points return early and queued ui actions are
     * skipped.
     */
    private val closed = atomic(false)
    /**
     * Async work captures this value; cancelActions increments it, so live(version) turns false
     * for anything started earlier.
     */
    private val generation = atomic(0)
    /**
     * Holds the token of the pending area request; while it is non-null, sync issues no new
     * request, and the request's finally clears only its own token.
     */
    private val areaQueued = atomic<Any?>(null)
    /**
     * reset nulls this, so a post already in flight fails its compareAndSet(token, null) and skips
     * configuring, while a fresh post can be queued.
     */
    private val configurationQueued = atomic<Any?>(null)
    internal val scenicRun = atomic(false)
    private val observedState = atomic(0)
    /**
     * A Compose snapshot int read by the state getter, so UI reading state is notified whenever
     * afterFrame or reset changes observedState.
     */
    private var stateRevision by mutableIntStateOf(0)
    /**
     * While the area is unrestricted, setFlightArea(null) is sent once; the flag is cleared when
     * restriction resumes or on reset.
     */
    private var anywhereSent = false
    /**
     * Clock time in milliseconds at which askStyle may fire, set 1500 ms after a scenic flight
     * ends.
     */
    private var askAt: Long? = null

    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val clock = TimeSource.Monotonic.markNow()
    private fun now(): Long = clock.elapsedNow().inWholeMilliseconds
    /**
     * Starting at -4000 lets the first turned() pass the 4000 ms throttle even at now = 0, since 0
     * - (-4000) = 4000.
     */
    private var toldAt = -4000L

    /**
     * True while offBike waits for the dismount; a second offBike call returns without acting
     * until it clears.
     */
    private val dismounting = atomic(false)

    val state: Int
        get() {
            stateRevision
            return observedState.value
        }

    internal var scenicFlown = false

    val scenic: Boolean
        get() = scenicRun.value

    val scenicAirborne: Boolean
        get() = scenic && state != 0 && state != 4

    val vehicle: FlightVehicle
        get() = FlightVehicle.of(prefs.flightVehicleId)

    val style: FlyStyle
        get() = prefs.flyStyle

    val areaMode: FlightAreaMode
        get() = prefs.flightArea

    fun setStyle(style: FlyStyle) {
        if (!closed.value) prefs.flyStyleId = style.id
    }

    fun setArea(mode: FlightAreaMode) {
        if (closed.value) return
        prefs.flightAreaId = mode.id
        sync()
    }

    fun setVehicle(vehicle: FlightVehicle) {
        if (closed.value) return
        prefs.flightVehicleId = vehicle.id
        sync()
    }

    /**
     * When true, area() restricts flight through keeper; otherwise flight is left unrestricted.
     */
    private val seenArea: Boolean
        get() = prefs.flightArea == FlightAreaMode.SEEN || Spoilers.hiding

    /**
     * Returns null if closed, if readSupport gives null, or if canFlight is false, there is no
     * flight function, or flightAllowed rejects it for the current kind and retail flag.
     */
    fun support(): FieldItemSupport? {
        if (closed.value) return null
        val support = readSupport()
        return support?.takeIf { it.canFlight && it.fns.flight != null && flightAllowed(kind(), retail(), it.fns.flight) }
    }

    internal fun live(version: Int): Boolean = !closed.value && generation.value == version

    /**
     * The closed and live checks run when deliver executes the action, not when it is scheduled.
     */
    private fun ui(action: () -> Unit) = deliver { if (!closed.value) action() }

    internal fun ui(version: Int, action: () -> Unit) = deliver { if (live(version)) action() }

    /**
     * Bumping generation before cancelling makes coroutines that finish during cancellation see a
     * stale version; dismounting is cleared here because a cancelled offBike's finally skips it
     * once live fails.
     */
    fun cancelActions() {
        generation.incrementAndGet()
        scope.coroutineContext.cancelChildren()
        dismounting.value = false
    }

    fun sync() {
        if (closed.value) return
        val now = now()
        // After a scenic flight has landed, the style question is scheduled 1500 ms later unless
        // already answered; it fires on a later sync once that time has passed and standing()
        // holds.
        if (scenicFlown && !scenic && state == 0) {
            scenicFlown = false
            if (!prefs.flyStyleAsked) askAt = now + 1500L
        }
        askAt?.let {
            if (now >= it && standing()) {
                askAt = null
                askStyle()
            }
        }
        // Without flight support, neither configuration nor area work is queued, though the
        // style-question check above has already run.
        val support = support() ?: return
        if (configurationQueued.value == null) {
            val token = Any()
            if (configurationQueued.compareAndSet(null, token)) {
                // The forwarded action re-reads support so configuration uses the current field
                // state and vehicle.
                session.postForward {
                    if (configurationQueued.compareAndSet(token, null)) {
                        support()?.let { fresh ->
                            fresh.fns.flight?.let {
                                core.configureFlight(it.words(vehicle, fresh.canFlightWater))
                            }
                        }
                    }
                }
            }
        }
        val token = Any()
        if (!areaQueued.compareAndSet(null, token)) return
        // Sampled before the request; the area is treated as on the ground only if the callback's
        // given flag is false.
        val onGround = standing() && !inBattle()
        session.requestField(false) { calls, given ->
            try {
                if (areaQueued.value === token && !closed.value && support() != null) {
                    area(support, calls, onGround && !given)
                    // turned() runs at most once per 4000 ms, however often the core reports a
                    // turn.
                    if (core.flightAreaTurned) ui {
                        val now = now()
                        if (now - toldAt >= 4000L) {
                            toldAt = now
                            turned()
                        }
                    }
                }
            } finally {
                areaQueued.compareAndSet(token, null)
            }
        }
    }

    /**
     * In unrestricted mode, keeper is told to resend later and the core gets a null area once.
     * Otherwise keeper.tick builds a bitmap; a null result keeps the previous area, and exceptions
     * are only logged.
     */
    private fun area(fields: FieldItemSupport, calls: GameCalls, onGround: Boolean) {
        if (!seenArea) {
            keeper.resend()
            if (!anywhereSent) {
                core.setFlightArea(null)
                anywhereSent = true
            }
            return
        }
        anywhereSent = false
        runCatching {
            keeper.tick(fields.fns, calls, kind() != GameKind.QUETZAL, onGround && core.flightState == 0)
        }.onSuccess { bitmap ->
            bitmap?.let(core::setFlightArea)
        }.onFailure {
            Logs.i("flight area: $it")
        }
    }

    /**
     * Returns to a blank state: pending work is cancelled, both queue tokens are freed, and
     * observers see state 0 with no scenic run.
     */
    fun reset() {
        cancelActions()
        keeper.resend()
        anywhereSent = false
        configurationQueued.value = null
        areaQueued.value = null
        observedState.value = 0
        stateRevision++
        scenicRun.value = false
    }

    /**
     * The revision is bumped only when the core state actually changed, so unchanged frames cause
     * no recomposition.
     */
    fun afterFrame() {
        if (closed.value) return
        val state = core.flightState
        if (observedState.getAndSet(state) != state) stateRevision++
        if (this.state == 0) scenicRun.value = false
    }

    /**
     * If the player is not riding, then runs immediately; if riding but bike() has no id, refused
     * runs. Otherwise the bike item is used and a coroutine waits for the dismount.
     */
    private fun offBike(then: () -> Unit, refused: () -> Unit) {
        if (closed.value || dismounting.value) return
        if (!riding()) {
            then()
            return
        }
        val version = generation.value
        val id = bike()
        if (id == null) {
            refused()
            return
        }
        useItem(id)
        dismounting.value = true
        scope.launch {
            try {
                // Wait up to 2.5 s for the player to stay off the bike for 250 ms.
                val start = now()
                var landedAt: Long? = null
                // Polls every 50 ms; landedAt is set the first time riding() is false and not
                // reset afterward, e.g. off at 600 ms breaks near 850 ms.
                while (now() - start < 2500L) {
                    delay(50L)
                    if (!riding()) {
                        if (landedAt == null) landedAt = now()
                    }
                    if (landedAt != null && now() - landedAt >= 250L) break
                }
                // The final riding() check decides the outcome, so timing out while still mounted
                // calls refused.
                if (live(version)) if (riding()) refused() else then()
            } finally {
                // Only the current generation clears the flag; cancelActions already cleared it
                // for stale ones.
                if (live(version)) dismounting.value = false
            }
        }
    }

    /**
     * While flying, landing is posted and done(null, false) is reported at once, without waiting
     * for the core. Otherwise the player is dismounted first, and a refusal reports NOT_NOW with
     * the flag true.
     */
    fun toggle(done: (FlyResult?, Boolean) -> Unit) {
        if (closed.value) return
        val version = generation.value
        if (state != 0) {
            session.postForward { if (live(version)) core.flightLand() }
            done(null, false)
            return
        }
        offBike(
            then = { takeOff(done) },
            refused = { done(FlyResult.NOT_NOW, true) }
        )
    }

    private fun takeOff(done: (FlyResult?, Boolean) -> Unit) {
        val version = generation.value
        val support = support() ?: return done(FlyResult.FAILED, false)
        val battle = inBattle()
        // The !! relies on support() having required a non-null flight function.
        val words = support.fns.flight!!.words(vehicle, support.canFlightWater)
        session.requestField(battle) { calls, given ->
            if (!live(version) || support() == null) return@requestField
            val result = flightCheck(support.fns, given, calls)
            // -3 stays as the code when flightCheck fails, so take-off success requires both
            // result OK and code 0.
            var code = -3
            if (result == FlyResult.OK) {
                core.configureFlight(words)
                area(support, calls, true)
                code = core.flightTakeOff()
            }
            ui(version) {
                if (result == FlyResult.OK && code == 0) tookOff(false)
                done(
                    if (result != FlyResult.OK) shown(result, battle) else flightResult(code),
                    code == -4
                )
            }
        }
    }

    /**
     * Without classic fly support, only scenic flight is tried and failure reports NO_ROUTE. With
     * it, scenic is tried first only for the SCENIC style, falling back to the classic action.
     */
    fun flyTo(mapsec: Int, targets: FlyTargets, classic: FlyAction, done: (FlyResult) -> Unit) {
        if (closed.value) return
        val support = readSupport() ?: return done(FlyResult.FAILED)
        if (!support.fns.classicFly) {
            support() ?: return done(FlyResult.FAILED)
            fly(mapsec, done) { done(FlyResult.NO_ROUTE) }
        } else if (style == FlyStyle.SCENIC && support() != null) {
            fly(mapsec, done) { classic.fly(mapsec, targets, done) }
        } else {
            classic.fly(mapsec, targets, done)
        }
    }

    fun fly(mapsec: Int, done: (FlyResult) -> Unit, classic: () -> Unit) {
        if (closed.value) return
        offBike(
            then = { scenicFly(mapsec, done, classic) },
            refused = classic
        )
    }

    /**
     * Checks flight, resolves position, destination and world, searches a route off the main
     * thread, then re-checks on the game side before taking off and arming the route. Each failure
     * falls back to classic rather than reporting an error.
     */
    private fun scenicFly(mapsec: Int, done: (FlyResult) -> Unit, classic: () -> Unit) {
        val version = generation.value
        val support = support() ?: return classic()
        val flight = support.fns.flight!!
        val fly = support.fns.fly ?: return classic()
        val words = flight.words(vehicle, support.canFlightWater)
        val battle = inBattle()
        session.requestField(battle) { calls, given ->
            if (!live(version) || support() == null) return@requestField
            val result = flightCheck(support.fns, given, calls)
            if (result != FlyResult.OK) {
                ui(version) { done(shown(result, battle)) }
                return@requestField
            }
            area(support, calls, true)
            // Route search is limited to maps the keeper allows only in restricted-area mode;
            // otherwise no filter is passed.
            val allowed: ((ScenicFly.MapId) -> Boolean)? =
                if (seenArea) {
                    { map -> keeper.allows(map) }
                } else null
            val found = runCatching {
                val here = ScenicFly.here(flight, calls::read) ?: return@runCatching null
                val dest = ScenicFly.destination(fly, flight, mapsec, calls::read) ?: return@runCatching null
                val world = ScenicFly.read(flight, here.first, calls::read, allowed) ?: return@runCatching null
                // A destination that cannot be placed in the read world counts as not found.
                if (world.placed(dest.first) == null) null else Triple(world, here, dest)
            }.getOrNull()
            if (found == null) {
                ui(version, classic)
                return@requestField
            }
            scope.launch {
                val (world, here, dest) = found
                // Route search runs off the main thread; oversized routes are rejected.
                val route = withContext(Dispatchers.Default) {
                    runCatching {
                        world.route(here.first, here.second, here.third, dest.first, dest.second, dest.third)
                    }.getOrNull()?.takeIf { it.size < 4096 }
                }
                if (!live(version)) return@launch
                if (route == null) {
                    ui(version, classic)
                    return@launch
                }
                // The second request always passes false for battle, unlike the first.
                session.requestField(false) { calls, raised ->
                    if (!live(version) || support() == null) return@requestField
                    // The player moved while the route was computed.
                    if (ScenicFly.here(flight, calls::read) != here) {
                        ui(version, classic)
                        return@requestField
                    }
                    val result = flightCheck(support.fns, raised, calls)
                    var code = -3
                    if (result == FlyResult.OK) {
                        core.configureFlight(words)
                        code = core.flightTakeOff()
                        if (code == 0) {
                            // If arming fails, the player is landed again and the arming code
                            // replaces the take-off code.
                            val armed = core.setFlightRoute(route)
                            if (armed == 0) scenicRun.value = true else {
                                core.flightLand()
                                code = armed
                            }
                        }
                    }
                    ui(version) {
                        when (code) {
                            0 -> {
                                scenicFlown = true
                                tookOff(true)
                                done(FlyResult.OK)
                            }
                            -4 -> classic()
                            else -> done(if (result != FlyResult.OK) result else flightResult(code))
                        }
                    }
                }
            }
        }
    }

    /**
     * Choosing CLASSIC stores that style; any other answer, including null, only marks the
     * question as asked and leaves the style unchanged.
     */
    fun answerStyle(style: FlyStyle?) {
        if (closed.value) return
        if (style == FlyStyle.CLASSIC) prefs.flyStyleId = style.id else prefs.flyStyleAsked = true
    }

    fun close() {
        // The compareAndSet makes repeated calls no-ops; observers are then notified that state is
        // 0.
        if (!closed.compareAndSet(false, true)) return
        scope.cancel()
        scenicRun.value = false
        observedState.value = 0
        stateRevision++
    }

    /**
     * NOT_NOW becomes IN_BATTLE only for requests started during battle, e.g. NOT_NOW with battle
     * true returns IN_BATTLE.
     */
    private fun shown(result: FlyResult, battle: Boolean): FlyResult =
        if (battle && result == FlyResult.NOT_NOW) FlyResult.IN_BATTLE else result
}
