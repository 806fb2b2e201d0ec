package com.garromex.app.companion.ui

/** The look settings that can be changed. */
enum class LookField {
    /**
     * Declaration order sets each entry's ordinal and the order of values().
     */
    VIEW,
    THEME,
    DARK,
    FONT,
    SIZE,
    TAB_BAR,
    GAME_COLORS,
    BACKGROUND,
    HOME,
    BATTLE,
    LIBRARY,
}
