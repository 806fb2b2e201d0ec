/*
 * When the previous comparator ties, sorts by text.covers plus text.mapInRom, highest first, where
 * a null mapInRom adds nothing; covers 0.5 with mapInRom 0.25 scores 0.75.
 */
package com.garromex.app.companion.data

class BestEffortEvaluateThenByDescending8<T>(
    internal val previous: Comparator<T>,
    internal val tries: List<BestEffort.Candidate>,
) : Comparator<T> {
    override fun compare(t1: T, t2: T): Int {
        val result = previous.compare(t1, t2)
        return if (result != 0) result else compareValues(tries.indexOf((t2 as BestEffort.Fit).candidate), tries.indexOf((t1 as BestEffort.Fit).candidate))
    }
}
