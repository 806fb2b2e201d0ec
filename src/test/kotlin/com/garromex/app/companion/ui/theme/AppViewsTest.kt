/*
 * Points ThemeStore.current at an in-memory store and checks how AppViews and AppFonts work
 * together. Switching to the modern view puts on the modern font and keeps the retro choice in
 * appFontRetro; switching back restores that choice. The finally block resets the shared
 * singletons so later tests start from the defaults.
 */
package com.garromex.app.companion.ui.theme

import org.junit.Assert.assertEquals
import org.junit.Test

class AppViewsTest {
    /** The stored theme values, kept in memory. */
    private class MemoryStore : ThemeStore {
        /**
         * Zeros and the DEFAULT ordinals stand for a store where nothing has been set yet.
         */
        override var appTheme = 0
        override var darkMode = 0
        override var themeBeforeSeasonal = 0
        override var appFont = AppFont.DEFAULT.ordinal
        override var appFontRetro = AppFont.DEFAULT.ordinal
        override var appView = AppView.DEFAULT.ordinal
    }

    @Test
    fun modernViewWearsModernFontAndRetroBringsTheChosenFontBack() {
        val store = MemoryStore()
        ThemeStore.current = store
        try {
            AppViews.load()
            AppFonts.load()
            AppFonts.set(AppFont.SMOOTH)
            AppViews.set(AppView.MODERN)
            assertEquals(AppFont.MODERN, AppFonts.setting)
            assertEquals(AppFont.SMOOTH.ordinal, store.appFontRetro)
            assertEquals(AppView.MODERN.ordinal, store.appView)

            AppViews.set(AppView.RETRO)
            assertEquals(AppFont.SMOOTH, AppFonts.setting)
            assertEquals(AppFont.SMOOTH.ordinal, store.appFont)

            // A stored view outside the entries loads as the default.
            store.appView = 99
            AppViews.load()
            assertEquals(AppView.DEFAULT, AppViews.setting)
        } finally {
            ThemeStore.current = null
            AppFonts.set(AppFont.DEFAULT)
            AppViews.setting = AppView.DEFAULT
        }
    }
}
