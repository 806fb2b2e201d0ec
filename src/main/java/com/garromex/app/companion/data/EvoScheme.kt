package com.garromex.app.companion.data

/**
 * A hack's evolution-data format. [VANILLA] is the vanilla Gen 3 table; the
 * rest name the formats of the hacks that replace it.
 */
enum class EvoScheme { VANILLA, CFRU, CFRU_RADICAL_RED, GAIA, EXPANSION, EXPANSION_LAZARUS, ROGUE, QUETZAL, ROWE, MONOMYTH, EXPANSION_PARAMS, EPSILON_EMERALD, RECHARGED_YELLOW }
