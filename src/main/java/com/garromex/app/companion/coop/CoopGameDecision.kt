package com.garromex.app.companion.coop

/**
 * What a selection means for the next link. [pair] yields the selection's
 * pair only while [reason] is null.
 */
class CoopGameDecision internal constructor(
    internal val selection: CoopGameSelection,
    val reason: CoopOffReason?,
) {
    /**
     * A set reason always hides the pair, even when the selection has one.
     */
    val pair: CoopPair? get() = if (reason != null) null else selection.pair
}
