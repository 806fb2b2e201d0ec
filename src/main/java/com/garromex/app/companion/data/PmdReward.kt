package com.garromex.app.companion.data

/** What a job pays. */
enum class PmdReward {
    MONEY,
    MONEY_EXTRA,
    ITEM,
    ITEM_EXTRA,
    FRIEND_AREA,
    /**
     * This is the catch-all for payouts that match no kind above.
     */
    OTHER,
}
