package com.garromex.app.companion.data

/** Result of one turn against the opponent. */
enum class TurnOutcome {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering changes comparisons.
     */
    KO_FIRST,
    SURVIVE,
    MAY_FAINT,
    FAINT
}
