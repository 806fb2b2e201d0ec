package com.garromex.app

/** Notices the lock can present to the user. */
enum class LockNotice {
    /**
     * Declaration order fixes ordinals; reordering changes any stored or compared ordinal.
     */
    PARTNER_TURNED_OFF,
    NO_STORY_HOLD,
}
