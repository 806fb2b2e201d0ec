package com.garromex.app.companion

import androidx.compose.runtime.mutableIntStateOf

import com.garromex.app.Prefs

/**
 * Up to [MAX_TURNS] battle turns of undo, riding on emulator save states kept in a small ring.
 */
class GameBattleUndo(private val prefs: Prefs) {
    /** Turns available to rewind right now, 0 when the off switch is set or nothing is captured. */
    val turns: Int get() = turnsState.intValue

    private val turnsState = mutableIntStateOf(0)
    private fun setTurns(v: Int) {
        turnsState.intValue = v
    }

    private val lock = Any()

    /** Cached on/off pref, re-read by [refresh] and written by [set]. */
    private var enabled: Boolean = prefs.battleUndo

    /** Ring slot of the newest capture, -1 when the ring is empty. */
    private var head = -1

    /** Captures held in the ring, at most [MAX_TURNS]. */
    private var depth = 0
    /**
     * State passed to the previous onState call, used to tell entering the menus apart from moving
     * between them.
     */
    private var lastState = 0

    /** A capture is due at the next [service] call. */
    private var pending = false
    /**
     * Set while [capture] runs outside the lock; [take] refuses to rewind meanwhile.
     */
    private var capturing = false

    /** Bumped by every clear, so a capture that straddles one is not stored. */
    private var epoch = 0

    /** The game is on the state held by the newest capture. */
    private var atNewest = false

    /** The next load is the one [take] asked for. */
    private var ownLoad = false
    /**
     * A rewind load is in flight; the next decision menu (state 2) puts the game on the newest
     * capture.
     */
    private var loading = false

    /** State held before a rewind load, so a failed load can restore it. */
    private var beforeTake: Triple<Int, Int, Boolean>? = null

    /** Set by [rewound]; the next [service] drops its pending capture. */
    private var rewound = false

    /** The action menu's cursor, recorded at each decision menu for the run guard. */
    private var actionCursor = -1

    /** A trainer battle refused a run; the decision menu that follows is not a fresh turn. */
    private var refusedRun = false

    /**
     * Re-reads the pref; switching it off drops the ring.
     */
    fun refresh() {
        enabled = prefs.battleUndo
        if (!enabled) clear()
    }

    /** The Settings switch writes through here so the cached value and the ring drop in one critical section. */
    fun set(on: Boolean) {
        synchronized(lock) {
            prefs.battleUndo = on
            enabled = on
            if (!on) clearLocked()
        }
    }

    /**
     * Feeds the current battle menu state. [allowed] false, state 0 or the switch being off drops
     * every capture. [trainer] and [cursor] let a refused run be told apart from a new turn.
     */
    fun onState(state: Int, allowed: Boolean, trainer: Boolean = false, cursor: Int = -1) {
        synchronized(lock) {
            if (!enabled || !allowed || state == 0) {
                if (depth > 0 || pending || turns > 0) clearLocked()
                lastState = state
                return
            }
            // The cursor is recorded only on the decision menu, so leaving it still shows whether
            // RUN was chosen.
            if (state == 2 && cursor >= 0) actionCursor = cursor
            when {
                // the decision menu reached after our own rewind load
                state == 2 && loading -> { loading = false; atNewest = true }
                // a decision menu entered from outside the menus is a fresh turn, unless a run was refused
                state == 2 && lastState !in MENUS -> {
                    if (!refusedRun) pending = true
                    refusedRun = false
                }
                // leaving the menus: either a refused run or real execution
                state !in MENUS ->
                    if (lastState == 2 && trainer && actionCursor == RUN) refusedRun = true
                    else if (!refusedRun) atNewest = false
                else -> refusedRun = false
            }
            lastState = state
            update()
        }
    }

    /** Performs a queued capture into the next ring slot through [capture]. */
    fun service(capture: (Int) -> Boolean) {
        // Only the slot is picked under the lock, so a slow capture never blocks [onState] or
        // [take]. With head -1 the slot is 0; with head 2 it wraps to 0.
        var startEpoch = 0
        val slot = synchronized(lock) {
            // A rewind cleared the ring, so the capture queued before it is dropped too.
            if (rewound) {
                rewound = false
                pending = false
                return
            }
            if (!pending) return
            pending = false
            capturing = true
            startEpoch = epoch
            (head + 1).mod(MAX_TURNS)
        }
        val ok = try {
            capture(slot)
        } catch (e: Throwable) {
            false
        }
        synchronized(lock) {
            capturing = false
            // A failed capture, or the switch turned off or the ring cleared mid-capture, leaves the
            // ring as it was.
            if (!ok || !enabled || epoch != startEpoch) return
            head = slot
            // Once full, the newest capture overwrites the oldest slot and depth stays at 3.
            depth = (depth + 1).coerceAtMost(MAX_TURNS)
            atNewest = true
            update()
        }
    }

    /**
     * Steps back one capture and returns the ring slot to load, or null when nothing can be undone.
     * When the game is on the newest capture, the capture before it is taken.
     */
    fun take(): Int? = synchronized(lock) {
        if (turns <= 0 || capturing) return null
        beforeTake = Triple(head, depth, atNewest)
        if (atNewest) {
            // On the newest capture, reloading it would change nothing, so step back one slot:
            // head 0 becomes 2, depth 3 becomes 2. Otherwise head itself is reloaded.
            head = (head - 1).mod(MAX_TURNS)
            depth -= 1
        }
        atNewest = true
        loading = true
        ownLoad = true
        pending = false
        update()
        head
    }

    /** True exactly once for the load the ring itself performed; any other load clears the ring. */
    fun afterLoad(): Boolean = synchronized(lock) {
        val mine = ownLoad
        ownLoad = false
        // Captures are kept only across loads [take] asked for.
        if (!mine) clearLocked()
        mine
    }

    /** Our load failed: restore what take() changed. */
    fun loadFailed() = synchronized(lock) {
        ownLoad = false
        loading = false
        // After a clear, beforeTake is null and nothing is restored.
        beforeTake?.let { (h, d, at) -> head = h; depth = d; atNewest = at }
        beforeTake = null
        update()
    }

    /** Drops every capture. */
    fun clear() {
        synchronized(lock) { clearLocked() }
    }

    fun rewound() {
        synchronized(lock) { clearLocked(); rewound = true }
    }

    private fun clearLocked() {
        epoch++
        beforeTake = null
        head = -1
        depth = 0
        atNewest = false
        pending = false
        loading = false
        ownLoad = false
        refusedRun = false
        actionCursor = -1
        update()
    }

    private fun update() {
        // The newest capture is not a rewind target while the game sits on it: depth 3 with
        // atNewest gives 2 turns.
        setTurns(if (atNewest) depth - 1 else depth)
    }

    companion object {
        const val MAX_TURNS = 3

        /** Action menu cursor position of RUN. */
        private const val RUN = 3

        /**
         * States counted as inside the battle menus; 2 is the decision menu.
         */
        private val MENUS = setOf(2, 3, 6, 5, 4)
    }
}
