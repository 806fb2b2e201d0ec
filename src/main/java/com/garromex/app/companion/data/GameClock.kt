package com.garromex.app.companion.data

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant

/**
 * The in-game clock override: a time of day plus a season, expressed as one
 * seconds offset from the real clock.
 */
object GameClock {

    enum class Season(val id: Int, val label: String, val index: Int) {
        REAL(0, "REAL", -1),
        SPRING(1, "SPRING", 0),
        SUMMER(2, "SUMMER", 1),
        AUTUMN(3, "AUTUMN", 2),
        WINTER(4, "WINTER", 3);

        /**
         * Unknown ids fall back to REAL.
         */
        companion object { fun of(id: Int) = entries.firstOrNull { it.id == id } ?: REAL }
    }

    enum class Time(val id: Int, val label: String, val hour: Int) {
        REAL(0, "REAL", -1),
        MORNING(1, "MORNING", 7),
        DAY(2, "DAY", 13),
        NIGHT(3, "NIGHT", 23);

        companion object { fun of(id: Int) = entries.firstOrNull { it.id == id } ?: REAL }
    }

    /**
     * Seconds to add to [now] so the clock shows [time] and [season]. A season moves the
     * date forward by whole months, seasons repeating every four months; a time replaces
     * the hour. REAL leaves that part unchanged.
     */
    fun offsetSeconds(
        now: LocalDateTime,
        time: Time,
        season: Season,
        zone: TimeZone = TimeZone.currentSystemDefault(),
    ): Long {
        var date = now.date
        if (season != Season.REAL) {
            // Months 1..12 map onto a four-month cycle, e.g. January and May give 0 and April
            // gives 3.
            val currentSeason = (now.month.number - 1) % 4
            // mod(4) keeps 0..3, so the date only moves forward: April (3) to SUMMER (1) adds 2
            // months, giving June.
            date = date.plus(DatePeriod(months = (season.index - currentSeason).mod(4)))
        }
        val hour = if (time == Time.REAL) now.hour else time.hour
        // Minute, second and nanosecond stay as they are, so only the date and hour change.
        val target = LocalDateTime(date.year, date.month, date.day, hour, now.minute, now.second, now.nanosecond)
        // Both times go through the zone, so a zone-offset change between them is included; the
        // result may be negative.
        return (target.toInstant(zone) - now.toInstant(zone)).inWholeSeconds
    }
}
