package com.garromex.app.companion

import androidx.compose.runtime.mutableStateOf
import com.garromex.app.Prefs
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.NuzlockeEvent
import com.garromex.app.companion.data.NuzlockeOutcome
import com.garromex.app.companion.data.NuzlockeRules
import com.garromex.app.companion.data.NuzlockeRun
import com.garromex.app.companion.data.NuzlockeSample
import com.garromex.app.companion.data.NuzlockeTracker
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.nuzlockeId
import com.garromex.app.companion.i18n.tr

/**
 * Holds the Nuzlocke run state and feeds it from snapshots of play. The run and the toggle
 * live per game and save through the two lambdas [start] builds from Prefs; [preview] loads
 * a run that persists nothing.
 */
object Nuzlocke {

    /** How long a warning stays on screen. */
    const val NOTICE_MILLIS = 3_500L
    /**
     * [generation] numbers the active session and a game's close names itself by it: only the
     * current generation may mutate, so a departing game can't reset what is already running.
     * Every write is gated on it and serialised by [lock].
     */
    private val onState = mutableStateOf(false)
    /**
     * The value [start] and [preview] hand back, and the one [close] and [onSample] compare
     * against. A mismatch means the caller belongs to a session that has since been replaced.
     */
    private var generation = 0
    private val lock = Any()
    /** What the toggle and the running run show; written in step with [tracker]. */
    private val runState = mutableStateOf(NuzlockeRun())
    private val tracker = NuzlockeTracker()
    val on: Boolean get() = onState.value
    val run: NuzlockeRun get() = runState.value
    /** Every game but Emerald Rogue is tracked. */
    fun supports(game: GameKind?) = game != null && game != GameKind.EMERALD_ROGUE
    /** Dead only while the Nuzlocke is on. */
    fun isDead(personality: Long) = on && runState.value.isDead(nuzlockeId(personality))

    /**
     * No-op until [start] loads a game, so nothing is persisted before then.
     */
    private var saveOn: (Boolean) -> Unit = {}
    private var saveRun: (String) -> Unit = {}

    /**
     * Load this game's Nuzlocke into state and start a new generation. The returned generation
     * identifies the session until [close] names it back, so a close from a game that has
     * already been replaced is ignored and the current game is left untouched.
     */
    fun start(prefs: Prefs, romKey: String): Int = synchronized(lock) {
        // Savers, tracker and shown state are all replaced in one locked step, so no write can
        // reach the wrong game's key.
        load(
            on = prefs.nuzlockeFor(romKey),
            stored = prefs.nuzlockeRunFor(romKey),
            saveOn = { prefs.setNuzlockeFor(romKey, it) },
            saveRun = { prefs.setNuzlockeRunFor(romKey, it) },
        )
        // Prefix increment, so the value returned is the generation now current.
        ++generation
    }

    /**
     * End the session [start] handed back: only if it is still the current one, bump the
     * generation and detach to an empty run that saves nothing.
     */
    fun close(game: Int) {
        synchronized(lock) {
            if (game == generation) {
                // Bumped here too, so a sample still in flight for the closed session fails the
                // check in [onSample].
                generation++
                load(false, null, {}, {})
            }
        }
    }

    /** Shared by [start], [close] and [preview], which all call it under [lock]. */
    private fun load(
        on: Boolean,
        stored: String?,
        saveOn: (Boolean) -> Unit,
        saveRun: (String) -> Unit,
    ) {
        // The savers are swapped before the run is touched, so any later store goes to the newly
        // loaded game.
        this.saveOn = saveOn
        this.saveRun = saveRun
        val run = NuzlockeRun.decode(stored)
        // Tracker and shown state take the same decoded run, so they start out agreeing.
        tracker.reset(run)
        runState.value = run
        onState.value = on
    }

    fun setOn(v: Boolean) {
        synchronized(lock) { onState.value = v; saveOn(v) }
        // Turning the Nuzlocke on unpins any wild hunt.
        if (v) WildPins.unpin()
    }

    /** One snapshot in, the warnings for it out. */
    fun onSample(game: Int, s: SnapshotView): List<String> = synchronized(lock) {
        // A stale session must not write, and neither must a reading that isn't a live,
        // supported game.
        if (game != generation || !on || !s.connected || s.unsupported || !supports(s.game)) {
            return@synchronized emptyList()
        }
        // The run before the feed. It is saved only if feeding changed it, so quiet samples don't
        // rewrite prefs.
        val run = tracker.run
        val events = tracker.feed(NuzlockeSample.of(s))
        if (tracker.run != run) {
            store(tracker.run)
        }
        // With warnings off the tracker still records what it sees; only the text is dropped.
        if (tracker.run.rules.warnings) events.map(::notice) else emptyList()
    }

    /**
     * Hand edits here and below are not checked against a generation. They apply to whatever run
     * is loaded.
     */
    fun setOutcome(area: Int, outcome: NuzlockeOutcome?) = synchronized(lock) {
        // A null outcome drops that area's encounter. Otherwise only an existing encounter is
        // rewritten, and an area with none gets none.
        change { run ->
            run.copy(encounters = if (outcome == null) {
                run.encounters.filter { it.area != area }
            } else {
                run.encounters.map { if (it.area == area) it.copy(outcome = outcome) else it }
            })
        }
    }

    /** Marks a mon dead, or alive again, by hand. [where] and the level at death are kept
     *  only while it is dead. */
    fun setDead(personality: Long, dead: Boolean, where: String = "") = synchronized(lock) {
        change { run ->
            run.copy(mons = run.mons.map {
                // A personality not in the run leaves the mons unchanged, though the run is still
                // saved. Reviving also clears the level at death to 0.
                if (it.personality == personality) it.copy(
                    dead = dead,
                    diedIn = if (dead) where else "",
                    diedLevel = if (dead) it.level else 0,
                ) else it
            })
        }
    }

    fun setRules(rules: NuzlockeRules) = synchronized(lock) { change { it.copy(rules = rules) } }

    /** Start over: same rules, nothing carried over. */
    fun newRun() = synchronized(lock) { change { NuzlockeRun(rules = it.rules) } }

    /** Applies [f] to the tracker's run and saves the result. Callers hold [lock]. */
    private fun change(f: (NuzlockeRun) -> NuzlockeRun) {
        // The tracker takes the new run before it is saved, so the next feed builds on the edit.
        val run = f(tracker.run)
        tracker.set(run)
        store(run)
    }

    /**
     * Shown state first, then the encoded text goes to whatever saver the current session
     * installed.
     */
    private fun store(r: NuzlockeRun) { runState.value = r; saveRun(r.encode()) }

    /** Loads [r] as a switched-on session that persists nothing, decoding it from its encoded
     *  text the way the real load path does, and returns the generation to close it with. */
    fun preview(r: NuzlockeRun): Int = synchronized(lock) {
        // Round-trips through encode and decode. The empty savers keep toggles and edits in memory
        // only.
        load(on = true, stored = r.encode(), saveOn = {}, saveRun = {})
        // Makes any earlier session stale, just as [start] does.
        ++generation
    }

    /** The warning text for what happened. */
    private fun notice(e: NuzlockeEvent): String = when (e) {
        is NuzlockeEvent.FirstEncounter -> tr("First encounter in {0}: {1}", e.areaName, e.foe)
        is NuzlockeEvent.AreaUsed -> tr("{0} is used up: no catching here", e.areaName)
        is NuzlockeEvent.Dupe -> tr("{0} is caught already: this one doesn't count", e.foe)
        is NuzlockeEvent.Caught -> tr("{0} joins the run", e.name)
        is NuzlockeEvent.Died -> tr("{0} fainted: it's out of the run", e.name)
        is NuzlockeEvent.DeadInParty -> tr("{0} is out of the run: leave it in the PC", e.name)
    }
}
