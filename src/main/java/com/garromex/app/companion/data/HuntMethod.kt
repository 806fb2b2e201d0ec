package com.garromex.app.companion.data

/** Ways to hunt a shiny. */
enum class HuntMethod {
    /**
     * Stored by name; a renamed constant makes old hunt lines fail to load.
     */
    ENCOUNTERS,
    RESETS,
    EGGS,
    BY_HAND,
}
