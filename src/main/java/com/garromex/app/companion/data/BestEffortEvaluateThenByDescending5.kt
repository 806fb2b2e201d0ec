package com.garromex.app.companion.data

class BestEffortEvaluateThenByDescending5<T>(internal val previous: Comparator<T>) : Comparator<T> {
    override fun compare(t1: T, t2: T): Int {
        val result = previous.compare(t1, t2)
        // On ties, fits where namesHold is true come first.
        return if (result != 0) result else compareValues((t2 as BestEffort.Fit).namesHold, (t1 as BestEffort.Fit).namesHold)
    }
}
