package com.garromex.app.companion

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.garromex.app.Prefs
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.Hunt
import com.garromex.app.companion.data.HuntCounter
import com.garromex.app.companion.data.HuntLog
import com.garromex.app.companion.data.HuntMethod
import com.garromex.app.companion.data.HuntShiny
import com.garromex.app.companion.data.HuntStatus
import com.garromex.app.companion.data.ShinyHunt
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.isGameBoyGame
import com.garromex.app.companion.data.isGen2
import com.garromex.app.companion.i18n.tr
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * Shiny-hunt log: counts encounters into the active hunt, reports shinies, and counts
 * resets when a save state is loaded.
 */
object ShinyHunts {
    private var save: (String) -> Unit = {}

    private val logState = mutableStateOf(HuntLog())
    val log: HuntLog get() = logState.value

    /** The shiny odds of the running game, 1/8192 by default. */
    private val gameOddsState = mutableIntStateOf(8192)
    var gameOdds: Int
        get() = gameOddsState.intValue
        set(v) { if (gameOddsState.intValue != v) gameOddsState.intValue = v }

    val active: Hunt? get() = log.active

    private val counter = HuntCounter()
    private val lock = Any()
    private var lastFrames = 0L
    private var lastSampleAt = 0L
    private var generation = 0

    /** A shiny found, a shiny counted as a phase, or a repeated encounter to report. */
    data class Found(val name: String, val count: Int, val phase: Boolean, val repeat: Boolean = false) {
        val shiny: Boolean get() = !repeat

        fun message(): String = when {
            repeat -> tr("Same {0} as last time: wait a moment longer before you go", name)
            phase -> tr("SHINY {0}! A phase after {1}: the hunt goes on", name, count)
            else -> tr("SHINY {0}! Found after {1}", name, count)
        }
    }

    const val NOTICE_MILLIS = 8000L

    /** How long loading stays held after a shiny was shown. */
    const val HOLD_MILLIS = 10_000L
    private var shinyBattle = false
    private var holdUntil = 0L

    @OptIn(ExperimentalTime::class)
    private fun now(): Long = Clock.System.now().toEpochMilliseconds()

    /** Whether loads are held: a shiny battle is on, or the hold after a shown shiny hasn't run out. */
    fun loadHeld(now: Long = now()): Boolean = synchronized(lock) {
        // With the feature flag off, loads are never held.
        FlaggedFeatures.shinyHunt && (shinyBattle || now < holdUntil)
    }

    /** A shiny was shown: start the hold, and mark the battle if it is in one. */
    fun shinyShown(inBattle: Boolean, now: Long = now()) = synchronized(lock) {
        holdUntil = now + HOLD_MILLIS
        if (inBattle) shinyBattle = true
    }

    /** Game Boy games are supported only when they are gen 2. */
    fun supports(game: GameKind?) = game != null && (!isGameBoyGame(game) || isGen2(game))

    /** Open the hunt log stored for [romKey] and hand back its generation. */
    fun start(prefs: Prefs, romKey: String): Int = synchronized(lock) {
        load(prefs.huntsFor(romKey)) { prefs.setHuntsFor(romKey, it) }
        // Callers keep this number and pass it back; any later start, close or preview moves it,
        // so calls from an older source are ignored.
        ++generation
    }

    /**
     * Close the log most recently [start]ed, replacing it with an empty one that saves
     * nothing. Does nothing unless [game] is still the current generation.
     */
    fun close(game: Int) = synchronized(lock) {
        // A stale source closing late must not wipe the log a newer start opened.
        if (game == generation) {
            ++generation
            load(null) {}
        }
    }

    private fun load(stored: String?, save: (String) -> Unit) {
        this.save = save
        logState.value = HuntLog.decode(stored)
        // The counter's pending resets are thrown away, so none of them land in the newly loaded
        // log.
        counter.restart()
        counter.reset()
        lastSampleAt = 0
        lastFrames = 0
        holdUntil = 0
        shinyBattle = false
    }

    /**
     * Count a sample into the active hunt. [reads] says whether the battle data was read
     * on this sample; without it nothing is counted but play time and resets.
     *
     * Returns the shiny just found, or a repeated encounter, or null.
     */
    fun onSample(game: Int, s: SnapshotView, reads: Boolean, now: Long = now()): Found? =
        synchronized(lock) {
            // Leaving battle ends the battle hold, so only the timed hold can still apply.
            if (!s.inBattle) shinyBattle = false
            val hunt = logState.value.active
            if (game != generation || hunt == null || !s.connected || s.unsupported || !supports(s.game)) {
                // Nothing is counting: the next sample starts play time afresh.
                lastSampleAt = 0
                return@synchronized null
            }
            // Play time only grows between two counted samples, and each gap is capped, so samples
            // 12 s apart add 5 s and the first sample after a pause adds nothing.
            val addMillis = if (lastSampleAt != 0L) (now - lastSampleAt).coerceIn(0L, MAX_GAP_MILLIS) else 0L
            lastSampleAt = now
            // Resets the counter saw since the last sample are added to the count whenever the
            // frame counter shows a reset in between.
            val carry = if (HuntCounter.resetBetween(lastFrames, s.frameCounter)) counter.reset() else 0
            lastFrames = s.frameCounter
            // Without a battle read, the step adds nothing and finds no shiny.
            val found = if (reads) counter.sample(hunt.method, s.inBattle, ShinyHunt.wild(s), s.battleOpponent, s.party) else HuntCounter.Step(0, null)
            var t = hunt.copy(
                count = hunt.count + carry + found.add,
                playMillis = hunt.playMillis + addMillis,
            )
            val shiny = found.shiny
            val caught = shiny?.let {
                holdUntil = now + HOLD_MILLIS
                if (s.inBattle) shinyBattle = true
                val shiny = HuntShiny(it.species, it.shownName, t.count, now)
                if (hunt.wants(it.species)) {
                    t = t.copy(found = shiny, status = HuntStatus.FOUND, ended = now)
                    Found(it.shownName, t.count, false)
                } else {
                    // A shiny of another species: recorded as a phase, the hunt goes on.
                    t = t.copy(phases = t.phases + shiny)
                    Found(it.shownName, t.count, true)
                }
            }
            // A repeated encounter is reported only when no shiny was found.
            val repeat = if (found.repeat && caught == null) {
                // The name comes from the first opponent, else the last party member, else it is
                // empty.
                val repeater = s.battleOpponent.firstOrNull() ?: s.party.lastOrNull()
                Found(repeater?.shownName.orEmpty(), t.count, false, repeat = true)
            } else caught
            // Storing, and so saving, happens only when the hunt really changed, not on every
            // sample.
            if (t != hunt) store(logState.value.with(t))
            repeat
        }

    /** A save state was loaded: add the resets the counter saw to the active hunt. */
    fun stateLoaded(game: Int) = synchronized(lock) {
        if (game == generation) {
            val carry = counter.reset()
            // The log is stored only when the load actually carried resets.
            logState.value.active?.takeIf { carry > 0 }?.let { store(logState.value.with(it.copy(count = it.count + carry))) }
            // The next sample's reset check starts from zero frames again after a load.
            lastFrames = 0
            shinyBattle = false
        }
    }

    /** Begin a hunt from a count of zero. */
    fun newHunt(method: HuntMethod, target: Int, targetName: String, odds: Int) = synchronized(lock) {
        counter.restart()
        store(logState.value.with(Hunt(now(), method, target, targetName, odds = odds)))
    }

    fun update(h: Hunt) = synchronized(lock) { store(logState.value.with(h)) }

    /** A manual change to the active count, never below zero. */
    fun add(n: Int) = synchronized(lock) {
        // For example, a count of 3 with n = -5 becomes 0.
        logState.value.active?.let { store(logState.value.with(it.copy(count = (it.count + n).coerceAtLeast(0)))) }
    }

    /** Put a hunt on hold. */
    fun hold(h: Hunt) = update(h.copy(status = HuntStatus.ON_HOLD))

    /** Continue a hunt, clearing any shiny it was found with. */
    fun resume(h: Hunt) = synchronized(lock) {
        counter.restart()
        // A resumed hunt has no shiny, and its found time goes back to zero.
        store(logState.value.with(h.copy(status = HuntStatus.ACTIVE, found = null, ended = 0)))
    }

    fun markFound(h: Hunt, species: Int, name: String) = update(
        h.copy(found = HuntShiny(species, name, h.count, now()), status = HuntStatus.FOUND, ended = now()),
    )

    fun delete(h: Hunt) = synchronized(lock) { store(logState.value.without(h.id)) }

    private fun store(l: HuntLog) {
        // Past the limit, drop found hunts, taken from the end of the list.
        val trimmed = if (l.hunts.size <= MAX_HUNTS) l else {
            // Only found hunts are dropped, the last ones in the list first. With 203 hunts, up to
            // 3 found hunts go; if fewer are found, the log stays over the limit.
            val overflow = l.hunts.asReversed().filter { it.status == HuntStatus.FOUND }
                .take(l.hunts.size - MAX_HUNTS).map { it.id }.toSet()
            HuntLog(l.hunts.filterNot { it.id in overflow })
        }
        logState.value = trimmed
        save(trimmed.encode())
    }

    /**
     * Swap in an unsaved log to show and edit, without touching what is stored.
     * The generation moves so the running source sees the log taken away from it.
     */
    fun preview(l: HuntLog): Int = synchronized(lock) {
        // The no-op save keeps edits to the preview out of storage, and the new generation turns
        // the running source's calls into no-ops.
        load(l.encode()) {}
        ++generation
    }

    // Most hunts the log keeps.
    private const val MAX_HUNTS = 200
    // Longest gap between two samples counted as play.
    private const val MAX_GAP_MILLIS = 5_000L
}
