package com.garromex.app.companion.data

/**
 * A hack's evolution-table layout: records are read from [table], [perMon]
 * slots per species, [record] bytes each, decoded according to [scheme].
 */
data class EvoLayout(
    val scheme: EvoScheme,
    val table: Long = 0,
    val perMon: Int = 5,
    val record: Int = 8,
    val conditionsEnd: Int = 0x27,
    val probeLevel: Int = 0x10,
)
