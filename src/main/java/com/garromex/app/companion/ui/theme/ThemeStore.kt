package com.garromex.app.companion.ui.theme

/** Reader and writer of the shared theme preferences. Optional keys fall back to their defaults and
 *  ignore writes unless an implementation stores them. */
interface ThemeStore {
    /** The selected app theme. */
    var appTheme: Int
    /** The companion-page background; 0 by default. */
    var companionBackground: Int get() = 0
        set(value) {}
    /** The dark-theme preference. */
    var darkMode: Int

    /** The theme in use before seasonal follow was switched on. */
    var themeBeforeSeasonal: Int

    /** The app-wide font. */
    var appFont: Int get() = AppFont.DEFAULT.ordinal
        set(value) {}

    /** The app-wide font size. */
    var fontSize: Int get() = AppFontSize.DEFAULT.ordinal
        set(value) {}

    /** The app-wide font size as a percentage. */
    var fontSizePercent: Int get() = 100
        set(value) {}

    /** The custom font's family name; "" when none. */
    var customFont: String get() = ""
        set(value) {}

    /** The retro game's own font. */
    var appFontRetro: Int get() = AppFont.DEFAULT.ordinal
        set(value) {}

    /** The app view. */
    var appView: Int get() = AppView.DEFAULT.ordinal
        set(value) {}

    /** The app-wide background. */
    var appBackground: Int get() = 0
        set(value) {}

    /** The shared tab-bar options. */
    var tabBarCompact: Boolean get() = false
        set(value) {}
    /**
     * Reads 0 and drops writes unless an implementation stores it, like the other optional keys.
     */
    var tabBarPlace: Int get() = 0
        set(value) {}
    var tabIconsPlain: Boolean get() = false
        set(value) {}
    /**
     * Both icon flags default to false independently.
     */
    var tabIcons: Boolean get() = false
        set(value) {}

    /** The menu-bar options. */
    var menuBarPlace: Int get() = 0
        set(value) {}
    /**
     * Reads 0 by default.
     */
    var menuBarSize: Int get() = 0
        set(value) {}

    /** The side bars style. */
    var sideBars: Int get() = 0
        set(value) {}

    /** The running app's theme store; `null` when none has been set. */
    companion object {
        /**
         * Volatile, so a store set on one thread is seen by readers on any thread. Read it once
         * into a local before the null check, since another thread may replace it between reads.
         */
        @Volatile
        var current: ThemeStore? = null
    }
}
