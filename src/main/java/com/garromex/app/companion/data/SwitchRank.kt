package com.garromex.app.companion.data

/**
 * Ordered by tier, then margin, then more hits first, then dealt percentage.
 */
data class SwitchRank(val tier: Int, val margin: Int, val hits: Int, val dealtPct: Int) : Comparable<SwitchRank> {
    /**
     * Lower tier, margin and dealtPct sort first. Negating hits makes more hits sort earlier.
     */
    override fun compareTo(other: SwitchRank): Int = compareValuesBy(
        this, other,
        { it.tier }, { it.margin }, { -it.hits }, { it.dealtPct },
    )
}
