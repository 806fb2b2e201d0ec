package com.garromex.app

import kotlin.comparisons.compareValues

/** Orders triples without a third value before those with one. */
class ThirdPresentComparator : Comparator<Triple<Any?, Any?, Any?>> {
    /**
     * false sorts before true, so null thirds come first. Ties give 0, so a stable sort keeps
     * their order.
     */
    override fun compare(a: Triple<Any?, Any?, Any?>, b: Triple<Any?, Any?, Any?>): Int =
        compareValues(a.third != null, b.third != null)
}
