/*
 * When the previous comparator ties, sorts by off.size ascending, but counts it only when party is
 * set and namesHold is true; otherwise it scores zero.
 */
package com.garromex.app.companion.data

class BestEffortEvaluateThenBy2<T>(internal val previous: Comparator<T>) : Comparator<T> {
    override fun compare(t1: T, t2: T): Int {
        val result = previous.compare(t1, t2)
        val first = t1 as BestEffort.Fit
        val second = t2 as BestEffort.Fit
        return if (result != 0) result else compareValues(if (first.party != null && first.namesHold) first.off.size else 0, if (second.party != null && second.namesHold) second.off.size else 0)
    }
}
