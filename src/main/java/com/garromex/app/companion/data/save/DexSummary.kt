/*
 * Plain value holder grouping seen and caught counts, regional and overall.
 */
package com.garromex.app.companion.data.save

/**
 * The region label may be null; the counts are not checked against each other.
 */
class DexSummary(
    val regionLabel: String?,
    val regionalSeen: Int,
    val regionalCaught: Int,
    val seen: Int,
    val caught: Int,
    val national: Boolean,
)
