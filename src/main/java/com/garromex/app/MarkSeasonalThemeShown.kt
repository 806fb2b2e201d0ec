package com.garromex.app

import com.garromex.app.companion.ui.theme.ThemeSpec
import com.garromex.app.companion.ui.theme.announceKey

import kotlin.ranges.ClosedRange

import kotlinx.datetime.LocalDate

/** Remembers that a seasonal theme was shown for the given date window. */
suspend fun LibraryActivity.markSeasonalThemeShown(spec: ThemeSpec, window: ClosedRange<LocalDate>) {
    // Key comes from both theme and window; earlier entries are kept, not replaced.
    prefs.seasonalThemesShown = prefs.seasonalThemesShown + announceKey(spec, window)
}
