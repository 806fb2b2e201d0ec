package com.garromex.app.companion.data

/** What happened when the user tried to use an item. */
enum class ItemUseResult {
    /**
     * Reordering these entries changes each one's ordinal and compareTo order.
     */
    USED,
    STILL_ACTIVE,
    NOT_NOW,
    NONE_LEFT,
    FAILED,
    IN_BATTLE,
    NO_EFFECT,
    GIVEN,
    BAG_FULL,
    PARTY_CHANGED,
    TAKEN,
    MAILBOX_FULL,
    IN_GAME,
    TEACHING,
    USING_IN_GAME,
}
