/*
 * When the previous comparator ties, sorts by shown divided by shownOf, highest ratio first.
 */
package com.garromex.app.companion.data

class BestEffortEvaluateThenByDescending4<T>(internal val previous: Comparator<T>) : Comparator<T> {
    override fun compare(t1: T, t2: T): Int {
        val result = previous.compare(t1, t2)
        val first = t1 as BestEffort.Fit
        val second = t2 as BestEffort.Fit
        // A null or zero shownOf scores -1.0 so it ranks below any real ratio; shown 3 of shownOf
        // 4 scores 0.75.
        return if (result != 0) result else compareValues(
            if (second.shownOf == null || second.shownOf == 0) -1.0 else second.shown!!.toDouble() / second.shownOf!!,
            if (first.shownOf == null || first.shownOf == 0) -1.0 else first.shown!!.toDouble() / first.shownOf!!,
        )
    }
}
