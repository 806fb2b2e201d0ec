package com.garromex.app.companion.data

/**
 * The region map pointer that a fly pins while it runs: [pointer] is re-aimed so that
 * pointer + [regionOffset] lands on the zeroed [scratch] byte.
 */
data class RegionMapPin(
    val pointer: Long,
    val regionOffset: Int,
    val scratch: Long,
)
