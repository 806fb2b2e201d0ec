/*
 * When the previous comparator ties, Fits with party set and namesHold true sort before all the
 * others.
 */
package com.garromex.app.companion.data

class BestEffortEvaluateThenByDescending1<T>(internal val previous: Comparator<T>) : Comparator<T> {
    override fun compare(t1: T, t2: T): Int {
        val result = previous.compare(t1, t2)
        val first = t1 as BestEffort.Fit
        val second = t2 as BestEffort.Fit
        return if (result != 0) result else compareValues(second.party != null && second.namesHold, first.party != null && first.namesHold)
    }
}
