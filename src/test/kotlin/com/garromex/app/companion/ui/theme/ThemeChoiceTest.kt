/*
 * Checks, against an in-memory ThemeStore, that picking theme 4 stores its id and that loadTheme
 * brings it back after the colours are reset. It also checks that an unknown stored id loads
 * APP_THEMES[0], and that the summary-mint palette with no hue keeps its own title fill.
 */
package com.garromex.app.companion.ui.theme

import org.junit.Assert.assertEquals
import org.junit.Test

class ThemeChoiceTest {
    private class MemoryStore : ThemeStore {
        override var appTheme = 0
        override var darkMode = 0
        override var themeBeforeSeasonal = 0
    }

    @Test
    fun pickedThemeIsStoredAndLoadedBackAndAnUnknownOneFallsBackToTheDefault() {
        val store = MemoryStore()
        ThemeStore.current = store
        try {
            pickTheme(themeById(4))
            assertEquals(4, store.appTheme)
            // Resets to the first theme so that loadTheme, not the earlier pick, must be what sets
            // id 4.
            AppColors.applyTheme(APP_THEMES[0])
            loadTheme()
            assertEquals(4, AppColors.currentThemeId)

            // A stored theme that no longer exists (a removed own theme) loads as the default.
            store.appTheme = 1234
            loadTheme()
            assertEquals(APP_THEMES[0], AppColors.chosen)
        } finally {
            ThemeStore.current = null
            // Restores the global colours and the store, so later tests see the default theme.
            AppColors.applyTheme(APP_THEMES[0])
        }
    }

    @Test
    fun theSummaryMintStyleWithNoHueShowsItsOwnMintColours() {
        val mint = uiStylePalette(UiStyle.SUMMARY_MINT, dark = false)!!
        assertEquals(mint.titleFill, themedStylePalette(UiStyle.SUMMARY_MINT, dark = false, hue = null)!!.titleFill)
    }
}
