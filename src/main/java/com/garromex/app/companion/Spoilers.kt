/*
 * Tracks, per ROM, whether the player wants spoilers hidden, which species they have encountered,
 * and which hidden entries they chose to reveal, saving each to Prefs under the ROM key. start
 * loads that state and returns a generation number; close and onSample act only when given the
 * current generation, so calls from an older session are ignored. onSample folds each snapshot
 * into highest known levels and seen species and, while the save still looks new, raises asking;
 * pageOpened raises it when a spoiling page opens. The fields are Compose state so the UI
 * recomposes when they change, and most updates run under one lock.
 */
package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.Prefs
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexSource
import com.garromex.app.companion.data.PokedexState
import com.garromex.app.companion.data.SnapshotView

object Spoilers {

    /** Spoilers shown. */
    const val SHOW = 0
    /** Spoilers hidden. */
    const val HIDE = 1
    /** No answer yet. */
    const val UNANSWERED = -1

    var choice by mutableIntStateOf(UNANSWERED)
        private set

    private var romKey: String? = null
    private var prefs: Prefs? = null

    /**
     * UNANSWERED counts as not hiding, so nothing is hidden until the player explicitly picks
     * HIDE.
     */
    val hiding: Boolean get() = FlaggedFeatures.spoilerFree && choice == HIDE

    private var shownState by mutableStateOf<Set<String>>(emptySet())
    private var seenState by mutableStateOf<Set<Int>>(emptySet())

    /**
     * start, preview and a matching close each bump this, so any caller still holding an older
     * value is turned away.
     */
    private var generation = 0

    fun start(prefs: Prefs, romKey: String): Int = synchronized(lock) {
        this.prefs = prefs
        this.romKey = romKey
        choice = prefs.spoilersFor(romKey)
        // Shown keys are stored one per line and seen species comma-separated; blank lines and
        // entries that are not integers are dropped.
        shownState = prefs.spoilerShownFor(romKey)
            .lines().filter { it.isNotBlank() }.toSet()
        seenState = prefs.spoilerSeenFor(romKey)
            .split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
        askedThisRun = false
        samplesThisRun = 0
        asking = false
        ++generation
    }

    fun close(game: Int) {
        synchronized(lock) {
            // A stale token does nothing here, so closing an old session cannot wipe state loaded
            // by a newer start.
            if (game != generation) return
            generation++
            prefs = null
            romKey = null
            choice = UNANSWERED
            shownState = emptySet()
            seenState = emptySet()
            levelsState = emptyMap()
            asking = false
        }
    }

    /**
     * Installs the given state with no prefs or ROM, so later set, reveal and onSample changes
     * stay in memory only; like start, it returns a new generation.
     */
    fun preview(
        choice: Int,
        seen: Set<Int> = emptySet(),
        shown: Set<String> = emptySet(),
        levels: Map<Int, Int> = emptyMap(),
    ): Int = synchronized(lock) {
        prefs = null
        romKey = null
        this.choice = choice
        seenState = seen
        shownState = shown
        levelsState = levels
        asking = false
        ++generation
    }

    /** Records the player's choice and persists it for the current ROM. */
    fun set(hide: Boolean) {
        synchronized(lock) {
            choice = if (hide) HIDE else SHOW
            val rom = romKey
            if (rom != null) prefs?.setSpoilersFor(rom, choice)
            asking = false
        }
    }

    /** Dismisses without recording anything (choice stays UNANSWERED). */
    fun answer(hide: Boolean?) {
        if (hide == null) {
            asking = false
        } else {
            set(hide)
        }
    }

    fun shown(key: String): Boolean = key in shownState

    fun reveal(key: String) {
        synchronized(lock) {
            // A repeated reveal returns early and does not rewrite prefs.
            if (key in shownState) return
            shownState = shownState + key
            val rom = romKey ?: return
            prefs?.setSpoilerShownFor(rom, shownState.joinToString("\n"))
        }
    }

    fun monKey(species: Int): String = "mon:$species"
    fun moveKey(species: Int, level: Int, move: Int): String = "move:$species:$level:$move"

    fun seen(species: Int, dex: PokedexState?): Boolean =
        seenNational(if (dex != null) PokedexSource.nationalOf(dex.tables, species) else 0, species, dex)

    /**
     * Without hiding, a species counts as seen when there is no dex or its national number n is in
     * dex.seen; while hiding, a positive species also counts if it was sampled or revealed.
     * Example: hiding, n = 0 and species 25 in seenState gives true.
     */
    fun seenNational(n: Int, species: Int, dex: PokedexState?): Boolean {
        val inDex = dex != null && n > 0 && n in dex.seen
        return when {
            !hiding -> dex == null || inDex
            species <= 0 -> inDex
            else -> inDex || species in seenState || shown(monKey(species))
        }
    }

    private var levelsState by mutableStateOf<Map<Int, Int>>(emptyMap())

    fun knownLevel(species: Int): Int = levelsState[species] ?: 0

    /**
     * A level-0 move stays hidden only while no level is known; otherwise it is hidden above the
     * known level, with a floor of 1: known 0 and level 1 is not hidden, known 10 and level 12 is.
     */
    fun moveAhead(species: Int, level: Int, move: Int, knownLevel: Int): Boolean =
        hiding && moveKey(species, level, move) !in shownState &&
            if (level == 0) knownLevel == 0 else level > maxOf(1, knownLevel)

    /**
     * Covers party, both battle sides and boxes, skipping eggs and empty slots.
     */
    private fun species(snapshot: SnapshotView): Set<Int> = buildSet {
        fun add(m: MonView?) { if (m != null && !m.isEgg && m.species > 0) add(m.species) }
        snapshot.party.forEach(::add)
        snapshot.battleOpponent.forEach(::add)
        snapshot.battlePlayer.forEach(::add)
        snapshot.pcBoxes?.boxes?.forEach { it.mons.forEach(::add) }
    }

    private val lock = Any()

    fun onSample(game: Int, snapshot: SnapshotView) {
        if (!FlaggedFeatures.spoilerFree || snapshot.game == null || snapshot.unsupported) return
        synchronized(lock) {
            if (game != generation) return

            val levels = HashMap<Int, Int>()
            val inBox = snapshot.pcBoxes?.boxes?.flatMap { it.mons.filterNotNull() }.orEmpty()
            for (m in snapshot.party + inBox) {
                if (m.isEgg || m.species <= 0) continue
                // Keeps the highest level per species across party and boxes; battle mons are not
                // counted.
                levels[m.species] = maxOf(levels[m.species] ?: 0, m.level)
            }
            // Assigning only on change avoids needless recomposition.
            if (levels != levelsState) levelsState = levels

            val newly = species(snapshot)
            // Prefs are written only when a new species appears, as a sorted comma-separated list.
            if (!seenState.containsAll(newly)) {
                seenState = seenState + newly
                val rom = romKey
                if (rom != null) prefs?.setSpoilerSeenFor(rom, seenState.sorted().joinToString(","))
            }

            if (choice != UNANSWERED || askedThisRun) return
            val inGame = snapshot.connected && !snapshot.inBattle &&
                (snapshot.party.isNotEmpty() || snapshot.location.mapSecName.isNotEmpty())
            if (!inGame) {
                // Any out-of-game sample resets the count, so the samples must come in a row.
                samplesThisRun = 0
                return
            }
            // Ask only after a few in-game samples, and only while the save is still near its start.
            if (++samplesThisRun >= ASK_AFTER_SAMPLES && earlySave(snapshot)) {
                askedThisRun = true
                askingOnCompanion = false
                asking = true
            }
        }
    }

    fun pageOpened(page: String) {
        synchronized(lock) {
            if (!FlaggedFeatures.spoilerFree || romKey == null) return
            if (page !in SPOILING_PAGES) return
            if (choice != UNANSWERED || askedThisRun) return
            askedThisRun = true
            // Marks the prompt as coming from a page open rather than from sampling.
            askingOnCompanion = true
            asking = true
        }
    }

    var asking by mutableStateOf(false)

    var askingOnCompanion by mutableStateOf(false)

    fun earlySave(snapshot: SnapshotView): Boolean {
        val inParty = snapshot.party.count { !it.isEgg }
        val inBoxes = snapshot.pcBoxes?.boxes?.sumOf { it.count } ?: 0
        val total = inParty + inBoxes
        val caught = snapshot.pokedex?.caught?.size ?: total
        // Example: one starter, empty boxes and one caught gives true; without a pokedex, caught
        // falls back to total.
        return total <= 1 && caught <= 1
    }

    val SPOILING_PAGES = setOf("DEX", "GUIDE")

    /**
     * Reset only by start, so each session prompts at most once.
     */
    private var askedThisRun = false
    private var samplesThisRun = 0
    private const val ASK_AFTER_SAMPLES = 3
}
