package com.garromex.app.companion.data

import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow

/** Shiny odds as the denominator: 1/8192 is "8192". */
object HuntOdds {
    /** Selectable odds values. */
    val CHOICES = listOf(0, 8192, 4096, 2731, 1638, 1365, 1024, 512)

    /** Allowed step values. */
    val STEPS = listOf(1, 2, 3, 4, 5, 6)

    /** The game's odds if positive, otherwise 8192. */
    fun forGame(shinyOdds: Int?): Int = shinyOdds?.takeIf { it > 0 } ?: 8192

    /** Chance to see at least one shiny in [count] tests at [odds]. */
    fun chanceBy(count: Int, odds: Int): Double =
        if (odds > 1) 1 - (1 - 1.0 / odds).pow(count) else 1.0

    /** Tests needed to reach [chance]. */
    fun countFor(chance: Double, odds: Int): Int =
        if (odds > 1) ceil(ln(1 - chance) / ln(1 - 1.0 / odds)).toInt() else 1
}
