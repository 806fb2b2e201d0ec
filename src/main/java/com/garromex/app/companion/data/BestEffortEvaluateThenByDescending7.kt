/*
 * When the previous comparator ties, sorts by party, highest first; a null party counts as -1,
 * below any party of zero or more.
 */
package com.garromex.app.companion.data

class BestEffortEvaluateThenByDescending7<T>(internal val previous: Comparator<T>) : Comparator<T> {
    override fun compare(t1: T, t2: T): Int {
        val result = previous.compare(t1, t2)
        val first = t1 as BestEffort.Fit
        val second = t2 as BestEffort.Fit
        return if (result != 0) result else compareValues(second.text.covers + (second.text.mapInRom ?: 0.0), first.text.covers + (first.text.mapInRom ?: 0.0))
    }
}
