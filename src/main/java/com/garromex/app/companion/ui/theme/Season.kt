package com.garromex.app.companion.ui.theme

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/** The seasonal themes, each tied to a date window. Lunar New Year dates
 *  come from a table; Easter uses the Anonymous Gregorian algorithm. */
enum class Season {
    LUNAR_NEW_YEAR,   // 7 days before to 15 days after New Year Day
    VALENTINES,       // Feb 7–15
    ST_PATRICKS,      // Mar 10–18
    EASTER,           // Easter-7 through Easter+2
    HALLOWEEN,        // 17 Oct – 3 Nov
    CHRISTMAS,        // Dec 1–27
    /**
     * window(year) for NEW_YEAR starts on Dec 28 of year-1, so Dec 30 2026 falls in window(2027).
     * This is why windowOn also checks the years on either side.
     */
    NEW_YEAR;         // Dec 28 – Jan 4, crossing into [year]

    /** The celebration window for [year], or null when the seasonal can't
     *  render (Lunar New Year beyond the dated table). */
    fun window(year: Int): ClosedRange<LocalDate>? = when (this) {
        VALENTINES -> LocalDate(year, Month.FEBRUARY, 7) .. LocalDate(year, Month.FEBRUARY, 15)
        ST_PATRICKS -> LocalDate(year, Month.MARCH, 10) .. LocalDate(year, Month.MARCH, 18)
        HALLOWEEN -> LocalDate(year, Month.OCTOBER, 17) .. LocalDate(year, Month.NOVEMBER, 3)
        CHRISTMAS -> LocalDate(year, Month.DECEMBER, 1) .. LocalDate(year, Month.DECEMBER, 27)
        // Starts in the December of the previous year.
        NEW_YEAR -> LocalDate(year - 1, Month.DECEMBER, 28) .. LocalDate(year, Month.JANUARY, 4)
        // Easter 2024 is March 31, which gives a window of March 24 through April 2.
        EASTER -> easter(year).let { it - DatePeriod(days = 7) .. it + DatePeriod(days = 2) }
        // Years outside 2026–2035 give null. For 2026 the window is Feb 10 through Mar 4.
        LUNAR_NEW_YEAR -> LUNAR_NEW_YEAR_DAYS[year]
            ?.let { it - DatePeriod(days = 7) .. it + DatePeriod(days = 15) }
    }

    /** The window [date] sits inside, checking last year's, this year's and
     *  next year's windows. Null when no window covers the date. */
    fun windowOn(date: LocalDate): ClosedRange<LocalDate>? =
        ((date.year - 1)..(date.year + 1)).firstNotNullOfOrNull { year ->
            window(year)?.takeIf { date in it }
        }

    companion object {
        /** Lunar New Year Day per year; years beyond the table have no window. */
        private val LUNAR_NEW_YEAR_DAYS: Map<Int, LocalDate> = mapOf(
            2026 to LocalDate(2026, 2, 17),
            2027 to LocalDate(2027, 2, 6),
            2028 to LocalDate(2028, 1, 26),
            2029 to LocalDate(2029, 2, 13),
            2030 to LocalDate(2030, 2, 3),
            2031 to LocalDate(2031, 1, 23),
            2032 to LocalDate(2032, 2, 11),
            2033 to LocalDate(2033, 1, 31),
            2034 to LocalDate(2034, 2, 19),
            2035 to LocalDate(2035, 2, 8),
        )

        /** Anonymous Gregorian Easter algorithm. */
        fun easter(year: Int): LocalDate {
            val a = year % 19
            val b = year / 100
            val c = year % 100
            val d = b / 4
            val e = b % 4
            val f = (b + 8) / 25
            val g = (b - f + 1) / 3
            val h = (19 * a + b - d - g + 15) % 30
            val i = c / 4
            val k = c % 4
            val l = (32 + 2 * e + 2 * i - h - k) % 7
            val m = (a + 11 * h + 22 * l) / 451
            // For 2024 the sum is 123, so 123 / 31 = 3 (March) and 123 % 31 + 1 = 31. The
            // algorithm depends on integer division throughout.
            val month = (h + l - 7 * m + 114) / 31
            val day = (h + l - 7 * m + 114) % 31 + 1
            return LocalDate(year, month, day)
        }
    }
}
