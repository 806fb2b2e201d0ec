/*
 * Sorts BestEffort.Fit items by sure, largest first; an item that is not a Fit throws on the cast.
 */
package com.garromex.app.companion.data

class BestEffortEvaluateCompareByDescending1<T> : Comparator<T> {
    override fun compare(t1: T, t2: T): Int {
        return compareValues((t2 as BestEffort.Fit).sure, (t1 as BestEffort.Fit).sure)
    }
}
