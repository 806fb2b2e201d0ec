package com.garromex.app.companion

import com.garromex.app.Hotkeys
import com.garromex.app.companion.data.FlyWithoutMoveGame
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.i18n.tr
import kotlinx.coroutines.delay

/**
 * One session's feature tips — the glue between the [TipScheduler] and the overlay.
 *
 * What is shared, concretely:
 * - [available] — "is this feature relevant right now", published to [FeatureTips] by [attach]
 *     and re-checked by [tryIt].
 * - [keys] — the control captions a tip shows.
 * - [tryIt] — the one behaviour each tip demonstrates.
 */
internal class GameTipSession(
    private val settings: CompanionSettings,
    private val snapshot: () -> SnapshotView,
    private val items: () -> ItemUse?,
    private val fly: () -> FlyAction?,
    private val openQuickMenu: () -> Unit,
    private val quickAction: (QuickAction) -> Unit,
    private val notice: (String) -> Unit,
    /** Everything [tick] needs to read, bundled. */
    private val frame: () -> GameTipFrame,
    /** While this is false no tip is [available]. */
    private val running: () -> Boolean = { true },
    private val expanded: () -> Boolean,
    private val expandOfferSeen: () -> Boolean = { true },
    private val shortcut: (Hotkeys.Action) -> String?,
    private val quickMenuHasActions: () -> Boolean,
    private val hudAvailable: () -> Boolean,
    /** Whether the action has a touch control; counts as a control like a bound shortcut. */
    private val touchShortcut: (Hotkeys.Action) -> Boolean = { false },
    /** Adds the RIGHT STICK / LOOK AROUND caption to the zoom tip. */
    private val showLookAroundKey: Boolean = false,
    /** Enables the DS_TRIGGERS tip. */
    private val dsTriggers: () -> Boolean = { false },
    /** The DS tip toggles the touch screen and captions TOUCH SCREEN when it is bound. */
    private val dsTouchFloats: () -> Boolean = { false },
    /** [tryIt] acts only on the field, when nothing blocks it and the tip is [available]. */
    private val tryOnlyWhenCalm: Boolean = false,
    private val cycleZoom: () -> Unit,
    private val openSummary: () -> Unit,
    private val toggleDsTouch: () -> Unit = {},
    private val nextDsLayout: () -> Unit = {},
) {

    // Held once as a single function reference, because each `::available` expression makes a new
    // object and the identity check in detach would then never match.
    private val offer: (TipId) -> Boolean = ::available

    /**
     * Publishes [available] as the tip gate of [FeatureTips]. [detach] only clears it while it is
     * still this session's, so a stale session cannot clear the one that replaced it.
     */
    fun attach() {
        // Replaces whichever gate was published before, including another live session's.
        FeatureTips.available = offer
    }

    fun detach() {
        // Identity, not equality: only the reference this session published is cleared, and the
        // gate then offers no tip at all.
        if (FeatureTips.available === offer) FeatureTips.available = { false }
    }

    /**
     * Polls every [POLL_MILLIS]: ticks the scheduler with the time elapsed since the last tick,
     * reports a failing tick to [onFailure], and calls [afterTick] after every tick, including
     * failing ones.
     */
    suspend fun run(
        nowMillis: () -> Long,
        onFailure: (Throwable) -> Unit = { throw it },
        afterTick: () -> Unit = {},
    ) {
        // Read before the first delay, so the first tick reports about one POLL_MILLIS of elapsed
        // time.
        var last = nowMillis()
        kotlinx.coroutines.delay(POLL_MILLIS)
        while (true) {
            val t = nowMillis()
            try {
                FeatureTips.scheduler?.let { tick(scheduler = it, elapsed = t - last) }
            } catch (e: Throwable) {
                onFailure(e)
            }
            // Runs after a failed tick too
            afterTick()
            // Advanced even after a failed tick, so the next tick reports only its own interval
            // and not the failed one as well.
            last = t
            delay(POLL_MILLIS)
        }
    }

    /** One tick of the scheduler; [elapsed] is clamped to [MAX_TICK_MILLIS]. */
    internal fun tick(scheduler: TipScheduler, elapsed: Long) {
        val f = frame()
        // Off the field, or dismissed for an overlay, the current tip times out unless the card
        // is on the companion
        val onField = f.onField
        // Runs before the moments and the scheduler tick, so a tip timed out here is already gone
        // when this frame's moments are observed.
        if (!f.cardOnCompanion && (!onField || f.dismissForOverlay)) scheduler.current?.let { scheduler.timedOut(it) }
        f.moments?.observe(f.snapshot, f.mapOpen, scheduler)
        if (f.dsTriggers) scheduler.moment(TipId.DS_TRIGGERS)
        // A 10000 ms pause is reported as 1000 ms, the value of MAX_TICK_MILLIS.
        scheduler.tick(
            elapsed.coerceAtMost(MAX_TICK_MILLIS),
            onField,
            onField && !f.blocked,
        )
    }

    /** A touch control or a bound shortcut both count. */
    private fun hasControl(action: Hotkeys.Action): Boolean =
        touchShortcut(action) || shortcut(action) != null

    fun available(tip: TipId): Boolean = running() && featureAvailable(tip)

    private fun featureAvailable(tip: TipId): Boolean = when (tip) {
        TipId.ZOOM -> expanded() && hasControl(Hotkeys.Action.ZOOM)
        TipId.EXPAND -> settings.wideSupported && !expanded() && expandOfferSeen()
        TipId.QUICK_MENU -> hasControl(Hotkeys.Action.QUICK_MENU) && quickMenuHasActions()
        TipId.HUD -> hudAvailable()
        // Gated on the DS layout shortcut being bound, since the caption points at it
        TipId.DS_TRIGGERS -> dsTriggers() && shortcut(Hotkeys.Action.DS_LAYOUT) != null
        // A null items() counts as not available.
        TipId.PC -> items()?.canPc() == true
        TipId.AUTO_RUN ->
            !settings.autoRun && settings.fieldReadable && !settings.autoRunBuiltIn
        TipId.WILD ->
            settings.wildEncountersSupported && settings.wildEncounters != 0
        TipId.REUSABLE_TMS ->
            settings.reusableTmsSupported && !settings.reusableTmsBuiltIn && !settings.reusableTms
        // Without FlyWithoutMoveGame, a party member that is not an egg has to know move 19 (Fly)
        TipId.FLY -> {
            val cap = fly()
            cap != null && cap.canFly() && (
                FlyWithoutMoveGame.active ||
                    snapshot().party.any { v -> !v.isEgg && v.moves.any { it.id == 19 } }
                )
        }
    }

    /** The control captions a tip shows, as (key, label) pairs. */
    fun keys(tip: TipId): List<Pair<String, String>> = when (tip) {
        TipId.ZOOM -> {
            // The second let is not a safe call, so it still runs when ZOOM has no bound shortcut.
            // quick is then null and listOfNotNull drops it, leaving at most the look-around
            // caption.
            shortcut(Hotkeys.Action.ZOOM)?.let { it to tr("ZOOM") }.let { quick ->
                listOfNotNull(
                    quick,
                    if (showLookAroundKey) tr("RIGHT STICK") to tr("LOOK AROUND") else null,
                )
            }
        }
        // Yields no captions when the quick menu has only a touch control.
        TipId.QUICK_MENU ->
            shortcut(Hotkeys.Action.QUICK_MENU)?.let { listOf(it to tr("QUICK MENU")) }.orEmpty()
        TipId.DS_TRIGGERS -> listOfNotNull(
            if (dsTouchFloats()) shortcut(Hotkeys.Action.TOUCH_SCREEN)?.let { it to tr("TOUCH SCREEN") }
            else null,
            shortcut(Hotkeys.Action.DS_LAYOUT)?.let { it to tr("NEXT LAYOUT") },
        )
        else -> emptyList()
    }

    /**
     * The one behaviour a tip demonstrates. With [tryOnlyWhenCalm] it acts only on the field,
     * when nothing blocks it and the tip is still [available].
     */
    fun tryIt(tip: TipId) {
        if (tryOnlyWhenCalm) {
            val f = frame()
            // available also checks running(), so a stopped session never acts here.
            if (!f.onField || f.blocked || !available(tip)) return
        }
        when (tip) {
            TipId.ZOOM -> cycleZoom()
            TipId.EXPAND -> settings.gameAspect = GameAspect.WIDE
            TipId.QUICK_MENU -> openQuickMenu()
            TipId.HUD -> openSummary()
            // Follows the same dsTouchFloats() choice as the DS_TRIGGERS captions in keys, so the
            // action matches the caption shown.
            TipId.DS_TRIGGERS -> if (dsTouchFloats()) toggleDsTouch() else nextDsLayout()
            // Field actions are re-checked here unless the calm check above already did
            else -> if (!tryOnlyWhenCalm && !featureAvailable(tip)) return else tryFieldAction(tip)
        }
    }

    /** The field actions of [tryIt]: quick actions, and settings switched on with a notice. */
    private fun tryFieldAction(tip: TipId) {
        when (tip) {
            TipId.PC -> quickAction(QuickAction.PC)

            TipId.AUTO_RUN -> {
                settings.autoRun = true
                notice(tr("AUTO-RUN") + ": " + tr("ON"))
            }

            TipId.WILD ->
                quickAction(QuickAction.WILD)

            TipId.REUSABLE_TMS -> {
                settings.reusableTms = true
                notice(tr("REUSABLE TMS") + ": " + tr("ON"))
            }

            TipId.FLY -> {
                openQuickMenu()
                quickAction(QuickAction.FLY)
            }

            else -> {}
        }
    }

    // POLL_MILLIS is 500 ms, so MAX_TICK_MILLIS is 1000 ms.
    private companion object {
        // How often [run] ticks
        const val POLL_MILLIS = 500L

        /** The most elapsed time a single tick may report, so a long pause counts as one tick. */
        const val MAX_TICK_MILLIS = POLL_MILLIS * 2
    }
}
