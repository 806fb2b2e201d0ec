package com.garromex.app.companion.ui.theme

import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * A seam over "what day is it". [today] is a settable hook, so the real clock can be replaced.
 */
object ThemeClock {
    /**
     * Evaluated on every call in the current system zone, so midnight changes it.
     */
    var today: () -> LocalDate = { Clock.System.todayIn(TimeZone.currentSystemDefault()) }
}
