package com.garromex.app.companion.data

/** What to do with a move on offer: learn it into a free slot, replace a move, skip it, already
 *  known, or unsure (no data to score it). */
enum class Verdict { LEARN, REPLACE, SKIP, KNOWN, UNSURE }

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
