package com.garromex.app.companion.data

/**
 * Type ids of a species; type3 defaults to 0xFF when not given.
 */
data class SpeciesTypes @JvmOverloads constructor(
    val type1: Int,
    val type2: Int,
    val type3: Int = 0xFF
)
