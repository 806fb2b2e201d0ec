package com.garromex.app.companion.ui.theme

/**
 * How the tab bar draws its tabs.
 */
enum class TabLook {
    /**
     * Unlike TabBarPlace, these entries carry no label and no fallback lookup.
     */
    DEFAULT,

    NAV,
}
