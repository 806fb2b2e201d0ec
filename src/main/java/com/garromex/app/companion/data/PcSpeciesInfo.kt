package com.garromex.app.companion.data

/** Location and shape of a species data block. */
data class PcSpeciesInfo(
    /** Address of the first record. */
    val base: Long,
    /** Size in bytes of each record. */
    val stride: Int,
    /** Number of records. */
    val count: Int,
)
