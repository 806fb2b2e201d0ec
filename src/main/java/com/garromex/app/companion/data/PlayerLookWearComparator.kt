/*
 * Orders indices by their counts entries in descending order, so the highest count sorts first.
 */
package com.garromex.app.companion.data

import kotlin.comparisons.compareValues

class PlayerLookWearComparator(private val counts: IntArray) : Comparator<Int> {
  override fun compare(o1: Int, o2: Int): Int = compareValues(counts[o2], counts[o1])
}
