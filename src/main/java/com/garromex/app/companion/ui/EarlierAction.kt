package com.garromex.app.companion.ui

/**
 * Exactly two choices, so a when over it needs no else.
 */
private enum class EarlierAction {
    CONTINUE,
    DELETE,
}
