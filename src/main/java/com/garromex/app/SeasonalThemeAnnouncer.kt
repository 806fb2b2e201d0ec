package com.garromex.app

import com.garromex.app.companion.ui.theme.ThemeSpec
import com.garromex.app.companion.ui.theme.announceKey
import kotlin.ranges.ClosedRange
import kotlinx.datetime.LocalDate

/** Remember that this season's theme has been shown so it is announced only once per window. */
private class SeasonalThemeAnnouncer(private val activity: LibraryActivity, private val theme: ThemeSpec, private val window: ClosedRange<LocalDate>) {
    /**
     * Appends to the stored collection a key built from both theme and window, so each window is
     * recorded separately.
     */
    suspend fun announce() { activity.prefs.seasonalThemesShown = activity.prefs.seasonalThemesShown + announceKey(theme, window) }
}
