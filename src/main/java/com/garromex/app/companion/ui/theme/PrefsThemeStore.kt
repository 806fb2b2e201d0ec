/*
 * Exposes each ThemeStore setting as a property that reads and writes the matching Prefs property
 * on every access, and keeps no state or cache of its own. Nothing is copied, so a value changed
 * through Prefs elsewhere shows up here on the next read.
 */
package com.garromex.app.companion.ui.theme

import com.garromex.app.Prefs

/** [ThemeStore] backed by [Prefs]: pure delegation. */
class PrefsThemeStore(private val prefs: Prefs) : ThemeStore {
    /**
     * No validation or clamping happens here. Any Int goes straight into Prefs, so range rules
     * must live in the callers or in Prefs.
     */
    override var appTheme: Int
        get() = prefs.appTheme
        set(value) { prefs.appTheme = value }

    override var themeBeforeSeasonal: Int
        get() = prefs.themeBeforeSeasonal
        set(value) { prefs.themeBeforeSeasonal = value }

    override var appFont: Int
        get() = prefs.appFont
        set(value) { prefs.appFont = value }

    override var appFontRetro: Int
        get() = prefs.appFontRetro
        set(value) { prefs.appFontRetro = value }

    override var fontSize: Int
        get() = prefs.fontSize
        set(value) { prefs.fontSize = value }

    override var fontSizePercent: Int
        get() = prefs.fontSizePercent
        set(value) { prefs.fontSizePercent = value }

    /**
     * The String is passed through as-is, and an empty or unknown name is not filtered here.
     */
    override var customFont: String
        get() = prefs.customFont
        set(value) { prefs.customFont = value }

    override var appBackground: Int
        get() = prefs.appBackground
        set(value) { prefs.appBackground = value }

    override var companionBackground: Int
        get() = prefs.companionBackground
        set(value) { prefs.companionBackground = value }

    /**
     * Holds a raw Int with no range check. SideBars.of is the tolerant reader that maps any index
     * outside its entries to DEFAULT.
     */
    override var sideBars: Int
        get() = prefs.sideBars
        set(value) { prefs.sideBars = value }

    override var tabIcons: Boolean
        get() = prefs.tabIcons
        set(value) { prefs.tabIcons = value }

    override var tabIconsPlain: Boolean
        get() = prefs.tabIconsPlain
        set(value) { prefs.tabIconsPlain = value }

    override var tabBarPlace: Int
        get() = prefs.tabBarPlace
        set(value) { prefs.tabBarPlace = value }

    override var tabBarCompact: Boolean
        get() = prefs.tabBarCompact
        set(value) { prefs.tabBarCompact = value }

    override var menuBarPlace: Int
        get() = prefs.menuBarPlace
        set(value) { prefs.menuBarPlace = value }

    override var menuBarSize: Int
        get() = prefs.menuBarSize
        set(value) { prefs.menuBarSize = value }

    override var appView: Int
        get() = prefs.appView
        set(value) { prefs.appView = value }

    override var darkMode: Int
        get() = prefs.darkMode
        set(value) { prefs.darkMode = value }
}
