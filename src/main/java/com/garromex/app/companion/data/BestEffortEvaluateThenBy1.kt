/*
 * When the previous comparator ties, Fits missing party or moved sort before those with both set,
 * since false orders before true.
 */
package com.garromex.app.companion.data

class BestEffortEvaluateThenBy1<T>(internal val previous: Comparator<T>) : Comparator<T> {
    override fun compare(t1: T, t2: T): Int {
        val result = previous.compare(t1, t2)
        val first = t1 as BestEffort.Fit
        val second = t2 as BestEffort.Fit
        return if (result != 0) result else compareValues(first.party != null && first.moved != null, second.party != null && second.moved != null)
    }
}
