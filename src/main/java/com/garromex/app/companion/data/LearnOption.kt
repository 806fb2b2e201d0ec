package com.garromex.app.companion.data

/** One fully-resolved way the next move could be obtained. */
data class LearnOption(
    /** The move's index. */
    val move: Int,
    /** The level the Pokemon learns the move at by level-up. */
    val level: Int,
    /** The machine's name, when the move is taught by one. */
    val tm: String,
    /** Advice on the move. */
    val advice: MoveAdvice,
)
