/*
 * When the previous comparator ties, sorts by off.size, fewest first.
 */
package com.garromex.app.companion.data

class BestEffortEvaluateThenBy3<T>(internal val previous: Comparator<T>) : Comparator<T> {
    override fun compare(t1: T, t2: T): Int {
        val result = previous.compare(t1, t2)
        return if (result != 0) result else compareValues((t1 as BestEffort.Fit).off.size, (t2 as BestEffort.Fit).off.size)
    }
}
