/*
 * Orders pairs by their Int first value alone, so pairs with equal first values compare as equal.
 */
package com.garromex.app.companion.data

import kotlin.Pair
import kotlin.comparisons.compareValues

class PlayerLookMergeComparator<T> : Comparator<Pair<Int, T>> {
	override fun compare(o1: Pair<Int, T>, o2: Pair<Int, T>): Int =
		compareValues(o1.first, o2.first)
}
