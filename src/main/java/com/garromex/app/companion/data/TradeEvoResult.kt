package com.garromex.app.companion.data

/**
 * Outcome of trying to start a trade evolution.
 */
enum class TradeEvoResult {
    /** Evolution has begun. */
    EVOLVING,

    /** Not possible right now — retry. */
    NOT_NOW,

    /** The mon has no evolution to trigger. */
    NO_EVOLUTION,

    MOVED,

    FAILED,
}
