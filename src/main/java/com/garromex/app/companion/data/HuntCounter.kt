package com.garromex.app.companion.data

/**
 * Turns a stream of memory reads into counter steps for a hunt, as one sampled
 * state machine.
 */
class HuntCounter {
    // Encounters state
    private var battleCounted = false
    private var battleShinyReported = false

    // Resets state
    private var armed = false
    private var sinceBattle = Int.MAX_VALUE
    private var party: Map<Long, Boolean>? = null // personality → egg flag
    private var pendingFoe: MonView? = null
    private var foeReads = 0
    private var lastRoll = 0L  // the previously judged personality

    data class Step(val add: Int, val shiny: MonView?, val repeat: Boolean = false)

    /**
     * The game was reset: judges any still-pending foe, clears the battle and
     * party state and arms the next judgment. Returns 1 when the pending foe
     * was a new roll, otherwise 0.
     */
    fun reset(): Int {
        /**
         * Judging before the clear still counts a foe that was read fewer than SETTLE_SAMPLES
         * times.
         */
        val add = pendingFoe?.let { judge(it) } ?: 0
        battleCounted = false; battleShinyReported = false
        sinceBattle = Int.MAX_VALUE; party = null
        armed = true
        return add
    }

    /**
     * Consumes the arm: 1 for a new roll, 0 when unarmed or when the
     * personality repeats the previously judged one.
     */
    private fun judge(foe: MonView): Int {
        pendingFoe = null; foeReads = 0
        if (!armed) return 0
        armed = false
        // An unread zero personality is never a repeat, so it always counts as a new roll.
        val repeated = foe.personality != 0L && foe.personality == lastRoll
        lastRoll = foe.personality
        return if (repeated) 0 else 1
    }

    /** Drops all pending state and returns to unarmed with no remembered roll. */
    fun restart() {
        pendingFoe = null; foeReads = 0
        reset()
        // pendingFoe is cleared first, so reset() judges nothing here, and the arm it sets is then
        // undone.
        armed = false; lastRoll = 0L
    }

    /**
     * One read tick. `wild` marks a wild encounter; `foes` is only read
     * in-battle, `partyNow` only out of it.
     */
    fun sample(
        method: HuntMethod,
        inBattle: Boolean,
        wild: Boolean,
        foes: List<MonView>,
        partyNow: List<MonView>,
    ): Step {
        var add = 0
        var anyShiny: MonView? = null
        var repeat = false

        if (inBattle) {
            sinceBattle = 0
            if (wild && foes.isNotEmpty()) {
                if (!battleCounted) {
                    battleCounted = true
                    // Every foe counts: a double battle is two encounters.
                    if (method == HuntMethod.ENCOUNTERS) add += foes.size
                }
                // Resets: the lead is judged once it has been read
                // SETTLE_SAMPLES times in a row.
                if (method == HuntMethod.RESETS && armed) {
                    // Kept on every read so that a battle ending before the lead settles is still
                    // judged once it ends.
                    pendingFoe = foes.first()
                    if (++foeReads >= SETTLE_SAMPLES) {
                        rolled(method, foes.first())?.let {
                            if (it) add++ else repeat = true
                        }
                    }
                }
                // A shiny is reported once per battle.
                if (!battleShinyReported) {
                    foes.firstOrNull { it.shiny }?.let {
                        battleShinyReported = true
                        anyShiny = it
                    }
                }
            }
        } else {
            // A battle just ended: its pending foe is judged now.
            pendingFoe?.let {
                rolled(method, it)?.let { r ->
                    if (r) add++ else repeat = true
                }
            }
            battleCounted = false; battleShinyReported = false
            // Capped so the count cannot overflow when no battle follows.
            if (sinceBattle < Int.MAX_VALUE) sinceBattle++
        }

        if (!inBattle && partyNow.isEmpty() && armed) {
            // An empty party while armed becomes an empty baseline, so every member of the next
            // full read is new.
            party = emptyMap()
        }
        // Only a fully read party (no zero personality) is compared.
        if (!inBattle && partyNow.isNotEmpty() && partyNow.none { it.personality == 0L }) {
            party?.let { old ->
                for (mon in partyNow) {
                    // sinceBattle stays Int.MAX_VALUE after a reset until a battle is seen, so
                    // members read with no battle since then still qualify as fresh.
                    val wasEgg = old[mon.personality] // null for a new party member
                    val hatched = wasEgg == true && !mon.isEgg
                    // A new member right after a battle is a catch, not a reset roll.
                    val fresh = method == HuntMethod.RESETS &&
                        wasEgg == null && !mon.isEgg &&
                        sinceBattle > JUST_CAUGHT_SAMPLES
                    if (method == HuntMethod.EGGS && hatched) add++
                    if (fresh) {
                        rolled(method, mon)?.let {
                            if (it) add++ else repeat = true
                        }
                    }
                    if ((hatched || fresh) && mon.shiny && anyShiny == null) anyShiny = mon
                }
            }
            // The baseline moves only on complete reads, so a partial read never makes members
            // look new.
            party = partyNow.associate { it.personality to it.isEgg }
        }

        // The shared NONE avoids an allocation on idle ticks.
        return if (add == 0 && anyShiny == null && !repeat) NONE else Step(add, anyShiny, repeat)
    }

    /**
     * Judges a Resets roll when armed: true for a new roll, false for a repeat,
     * null when nothing was judged.
     */
    private fun rolled(method: HuntMethod, mon: MonView): Boolean? =
        (method == HuntMethod.RESETS && armed)
            .takeIf { it }?.let { judge(mon) == 1 }

    companion object {
        private val NONE = Step(0, null)

        // Consecutive in-battle reads of the lead before it is judged.
        const val SETTLE_SAMPLES = 2

        // How far the frame counter must fall between two reads to count as a reset.
        private const val RESET_FRAMES = 120

        // Out-of-battle samples after a battle before a new party member
        // counts as a reset roll.
        const val JUST_CAUGHT_SAMPLES = 20

        /**
         * Both reads must be nonzero. Example: before 500, now 300 gives 420 < 500, so a reset;
         * now 400 gives 520, so not a reset.
         */
        fun resetBetween(before: Long, now: Long) =
            before > 0 && now > 0 && now + RESET_FRAMES < before
    }
}
