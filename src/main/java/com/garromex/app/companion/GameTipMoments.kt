package com.garromex.app.companion

import com.garromex.app.GbaControls
import com.garromex.app.companion.data.AutoRunPolicy
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.hasData
import kotlin.collections.ArrayDeque

/**
 * Detects game-state moments (running while walking, wild-encounter bursts, a reusable TM being used,
 * closing the map) and reports them to a [TipScheduler].
 */
class GameTipMoments {
    // Wild-encounter burst: only battles without an enemy party push a timestamp.
    private val wildEnds = ArrayDeque<Long>() // tips.playedMillis at recent wild-battle ends
    private var inBattle = false
    private var trainer = false

    // TM pocket contents (item id to quantity) from the last scan; null until first scan.
    private var tms: Map<Int, Int>? = null

    // Map open state from the previous observation, for the close edge.
    private var mapWasOpen = false

    // Auto-Run tip: walking frames and those with B held, guarded by a lock.
    private var walkFrames = 0
    private var runFrames = 0
    private val walkingLock = Any()

    /** Counts walking frames and those with B held, unless auto-run is already on. */
    fun movement(keys: Int, fieldState: Int, onField: Boolean, autoRun: Boolean) {
        if (autoRun || !AutoRunPolicy.walking(keys, fieldState, onField)) return
        synchronized(walkingLock) {
            walkFrames++
            if (keys and GbaControls.Btn.B.bit != 0) runFrames++
        }
    }

    /** Evaluates the counters, [snapshot] and the map edge; fires the matching moments on [tips]. */
    fun observe(snapshot: SnapshotView, mapOpen: Boolean, tips: TipScheduler) {
        val autoRun = synchronized(walkingLock) {
            // A check needs at least 3,600 walking frames and fires when 60% or more had B held;
            // integer math, so 3,600 walked with 2,160 running fires, and 2,159 does not.
            if (walkFrames < 3_600) false
            else (runFrames * 10 >= walkFrames * 6).also {
                walkFrames = 0; runFrames = 0 // window spent either way; the next one accrues fresh
            }
        }
        if (autoRun) tips.moment(TipId.AUTO_RUN)
        when {
            snapshot.inBattle -> {
                // Trainer status resets only on the frame a battle begins, so a later frame
                // without an enemy party cannot clear it.
                if (!inBattle) trainer = false   // a new battle starts clean
                inBattle = true
                // An enemy party marks a trainer battle.
                if (snapshot.enemyParty.isNotEmpty()) trainer = true
            }
            inBattle -> {                        // a battle just ended
                inBattle = false
                if (!trainer) {
                    wildEnds.addLast(tips.playedMillis)
                    // Only the three most recent ends are kept.
                    if (wildEnds.size > 3) wildEnds.removeFirst()
                    // Fires when three wild-battle ends fall within 180,000 ms of play time, first
                    // to last.
                    if (wildEnds.size == 3 && wildEnds.last() - wildEnds.first() <= 180_000L) {
                        tips.moment(TipId.WILD)
                        wildEnds.clear()         // one firing per burst, not per encounter past the third
                    }
                }
            }
        }
        // Reusable-TM check: no new TM ids, one item less in total and no quantity grew.
        if (snapshot.hasData && !snapshot.inBattle) {
            val new = snapshot.items.filter { it.pocket == 2 }.associate { it.itemId to it.quantity }
            val old = tms
            // Skipped while no baseline exists, while the old pocket is empty, or when a new TM id
            // appears.
            if (old != null && old.isNotEmpty() && new.keys.all(old::containsKey)) {
                var delta = 0
                // A TM id gone from the pocket counts its whole previous quantity toward the drop.
                for ((id, was) in old) delta += was - (new[id] ?: 0)
                if (delta == 1 && old.none { (id, was) -> (new[id] ?: 0) > was }) {
                    tips.moment(TipId.REUSABLE_TMS)
                }
            }
            // The baseline moves only on readable frames outside battle.
            tms = new
        }
        // Fly: the map closed after being open.
        if (mapWasOpen && !mapOpen) tips.moment(TipId.FLY)
        mapWasOpen = mapOpen
    }

}
