package com.garromex.app.companion.data

/** The outcome of a Pokémon Center request. */
enum class CenterResult {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal and compareTo.
     */
    OK,
    NOT_NOW,
    IN_BATTLE,
    EGG,
    TRADED,
    LAST_MOVE,
    LAST_SURFER,
    PARTY_CHANGED,
    FAILED,
}
