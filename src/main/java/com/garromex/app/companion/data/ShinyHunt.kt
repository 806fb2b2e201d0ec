package com.garromex.app.companion.data

/**
 * Counts wild battles and alerts once per battle on a shiny foe.
 */
class ShinyHunt {
    /** @param counted true once per wild battle
     *  @param shiny first shiny among the foes (at most one alert per battle) */
    data class Step(val counted: Boolean, val shiny: MonView?)

    private var counted = false
    private var alerted = false
    private var stale: Any? = null

    fun sample(inBattle: Boolean, wild: Boolean, foes: List<MonView>): Step {
        // Leaving battle resets per-battle state; stale is kept so the same encounter seen again
        // is not re-alerted.
        if (!inBattle) { counted = false; alerted = false; return NONE }
        if (!wild || foes.isEmpty()) return NONE
        // True only on the first sample of a battle; counted is set after its old value is read.
        val first = !counted.also { counted = true }
        // A foe matching the last alerted key means the same encounter again, so no alert;
        // otherwise the key is dropped.
        val reload = stale?.let { old -> foes.any { key(it) == old } } == true
        if (!reload) stale = null
        // alerted caps alerts at one per battle.
        val shiny = foes.firstOrNull { it.shiny && !alerted && !reload }
                ?.also { alerted = true; stale = key(it) }
        return if (first || shiny != null) Step(first, shiny) else NONE
    }

    companion object {
        private val NONE = Step(false, null)

        /** Identifies a foe, so the encounter that last alerted isn't alerted again. */
        private fun key(m: MonView) = listOf(m.species, m.level, m.maxHp, m.personality, m.stats, m.battleStats)

        /** Wild unless the trainer-battle flag says otherwise; without the flag, an empty
         *  enemy party means wild. */
        fun wild(snap: SnapshotView) = snap.isTrainerBattle?.not() ?: snap.enemyParty.isEmpty()
    }
}
