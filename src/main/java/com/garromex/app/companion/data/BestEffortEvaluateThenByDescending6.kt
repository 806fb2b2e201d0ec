/*
 * When the previous comparator ties, Fits with namesHold true sort first; unlike the party-aware
 * orderings, party is not checked.
 */
package com.garromex.app.companion.data

class BestEffortEvaluateThenByDescending6<T>(internal val previous: Comparator<T>) : Comparator<T> {
    override fun compare(t1: T, t2: T): Int {
        val result = previous.compare(t1, t2)
        return if (result != 0) result else compareValues((t2 as BestEffort.Fit).party ?: -1, (t1 as BestEffort.Fit).party ?: -1)
    }
}
