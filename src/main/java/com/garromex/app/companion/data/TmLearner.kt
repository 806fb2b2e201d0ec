package com.garromex.app.companion.data

/**
 * A party pokémon's fit for a TM, with optional [advice] on the move.
 */
data class TmLearner(
    val index: Int,
    val fit: TmFit,
    val advice: MoveAdvice?,
)
