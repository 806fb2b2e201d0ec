package com.garromex.app.companion.data

/**
 * Advice on learning [move], possibly in place of [forget].
 */
data class MoveAdvice(
    val move: Int,
    val verdict: Verdict,
    val forget: Int,
    /** Reasons behind the verdict. */
    val reasons: List<AdviceReason>,
    val gain: Float,
)
