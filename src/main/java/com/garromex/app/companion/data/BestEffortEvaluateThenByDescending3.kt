/*
 * When the previous comparator ties, sorts by the first coversBy value, highest first; an empty
 * coversBy counts as 0.0.
 */
package com.garromex.app.companion.data

class BestEffortEvaluateThenByDescending3<T>(internal val previous: Comparator<T>) : Comparator<T> {
    override fun compare(t1: T, t2: T): Int {
        val result = previous.compare(t1, t2)
        return if (result != 0) result else compareValues((t2 as BestEffort.Fit).text.coversBy.firstOrNull() ?: 0.0, (t1 as BestEffort.Fit).text.coversBy.firstOrNull() ?: 0.0)
    }
}
