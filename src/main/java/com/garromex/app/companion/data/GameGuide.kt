package com.garromex.app.companion.data

/**
 * Equality compares bossesFor by lambda reference, so two otherwise equal guides holding separate
 * lambdas are not equal.
 */
data class GameGuide(
    val pages: List<GuidePage>,
    val verified: Boolean = true,
    val bosses: List<Boss> = emptyList(),
    val bossesFor: ((Int) -> List<Boss>)? = null,
    val world: GuideWorld? = null,
    val reportableSearch: Boolean = true,
    val bossesFromProgress: Boolean = true,
    val tipsFirst: Boolean = true,
) {
    /** True when any section or entry is tied to something other than [Randomized.ANY]. */
    private val marked: Boolean
        get() = pages.any { page ->
            page.sections.any { it.randomized != Randomized.ANY || it.entries.any { e -> e.randomized != Randomized.ANY } }
        }

    /** This guide's pages as shown for a game that is not randomized. */
    val plain: GameGuide by lazy {
        // With nothing marked, both views return this same instance, so no copy is made.
        if (!marked) this else copy(pages = shownPages(this, false))
    }

    /** This guide's pages as shown to a randomizer player. */
    val randomizedView: GameGuide by lazy {
        if (!marked) this else copy(pages = shownPages(this, true))
    }
}
