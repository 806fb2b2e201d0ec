package com.garromex.app.companion.ui

/** Which missing entries to list: all of them, or only those that can come over. */
enum class MissingFilter {
    ALL,

    /**
     * Only entries that can come over; ALL lists every one.
     */
    CAN_COME
}
