package com.garromex.app.companion.data

/**
 * What the companion shows about a best-effort game: the game it is read as ([title]), whether
 * everything matched, the parts that did not ([off]), and the notices it is due: a fresh match
 * (with its shareable [report]), a guess from names alone, or a doubt with a [suggest]ed game.
 */
data class BestEffortView(
    val title: String,
    val full: Boolean,
    val off: Set<BestEffort.Part>,
    val fresh: Boolean,
    val report: BestEffortReport?,
    /** The id of the game it is read as. */
    val pickCode: String? = null,
    /** Whether the player picked that game. */
    val pickReal: Boolean = false,
    val guess: Boolean = false,
    val doubt: Boolean = false,
    val suggest: String? = null,
)
