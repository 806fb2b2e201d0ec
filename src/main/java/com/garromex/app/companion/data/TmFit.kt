package com.garromex.app.companion.data

/**
 * Whether a pokémon can learn a TM's move, cannot, or already knows it.
 */
enum class TmFit { ABLE, NOT_ABLE, LEARNED }
