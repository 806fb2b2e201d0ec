package com.garromex.app.companion.data

/**
 * Function addresses for trade evolution, with code CRCs used to verify
 * [functions] against the loaded build.
 */
data class TradeEvoFns(
    val getEvolutionTarget: Long,
    val beginEvolutionScene: Long,
    val afterEvolution: Long,
    val returnToField: Long,
    val lockControls: Long,
    val codeCrcs: List<Long>,
    val expansionGetEvo: Boolean = false,
) {
    /**
     * codeCrcs pairs with this list by position; afterEvolution is not in it and is not
     * CRC-checked.
     */
    val functions: List<Long>
        get() = listOf(getEvolutionTarget, beginEvolutionScene, returnToField, lockControls)
}
