package com.garromex.app.companion.data

/**
 * Outcome of a box-cell swap.
 */
enum class BoxSwapResult {
    SWAPPED, NOT_NOW, IN_BATTLE, CHANGED,
    HOLDS_MAIL, LAST_MON, PARTY_FULL, BOX_FULL, STARTER_PIKACHU, FAILED,
}
