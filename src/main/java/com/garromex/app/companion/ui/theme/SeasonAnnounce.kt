package com.garromex.app.companion.ui.theme

import kotlinx.datetime.LocalDate

/** The key stored once a seasonal theme was announced for one date window: the theme's id and
 *  the window's first day, so each year's window is announced once. */
fun announceKey(spec: ThemeSpec, window: ClosedRange<LocalDate>): String = "${spec.id}@${window.start}"

/** The date window of [spec]'s season that holds today, or null for a theme without a season or
 *  out of its window. */
fun windowOn(spec: ThemeSpec): ClosedRange<LocalDate>? = spec.season?.windowOn(ThemeClock.today())

/** The seasonal theme to announce on [today]: the one whose window holds it, unless this window
 *  was announced already ([shown] holds its [announceKey]) or it is the chosen theme [current]. */
fun seasonalThemeToAnnounce(today: LocalDate, shown: Set<String>, current: Int): ThemeSpec? =
    SEASONAL_THEMES.firstOrNull { spec ->
        val window = spec.season?.windowOn(today)
        window != null && spec.id != current && announceKey(spec, window) !in shown
    }
