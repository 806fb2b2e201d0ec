package com.garromex.app.companion

/**
 * Decides when the app may ask for support, based on the lifetime played time. Asks land on the
 * [ASK_HOURS] break points that lie at least a gap past the current played time. Pure.
 */
object SupportAsk {

    /** A support target: its button label, link and short label. */
    enum class Site(val label: String, val url: String, val shortLabel: String = label) {
        COFFEE("BUY ME A COFFEE", "https://coffee.example/supporter", "COFFEE"),
        /**
         * Without a third argument, shortLabel repeats label.
         */
        PATREON("PATREON", "https://patreon.example/supporter"),
        KOFI("KO-FI", "https://kofi.example/supporter")
    }

    /** Stored as Long.MAX_VALUE ("no ask ever"). */
    const val NEVER = Long.MAX_VALUE

    /**
     * One hour in milliseconds (60 × 60 × 1000). Example: at 12 hours played, remindAt looks for
     * marks at or past 22 hours and returns 50 × HOUR, and noThanksAt returns 100 × HOUR. Past 990
     * hours played no mark fits, so the result is Long.MAX_VALUE, the same as NEVER.
     */
    const val HOUR = 3_600_000L

    /** The first ask point: 5 hours of play. */
    const val FIRST_ASK = 5L * HOUR

    /** The default wait (10 hours) between now and the next ask. */
    const val MIN_GAP = 10L * HOUR

    /** The wait (20 hours) used by [afterOldAnswer]. */
    const val AFTER_OLD_ANSWER = 20L * HOUR

    /** The lifetime-played hour marks an ask may land on. */
    val ASK_HOURS = listOf(5, 20, 50, 100, 200, 350, 500, 750, 1000)

    /**
     * The [skip]-th break point that lies at least [gap] past [played], or [Long.MAX_VALUE] when
     * there is none. Pure.
     */
    fun nextAt(
        played: Long,
        gap: Long = MIN_GAP,
        skip: Int = 0,
    ): Long = ASK_HOURS.map { it.toLong() * HOUR }
        .filter { it >= played + gap }
        .getOrNull(skip) ?: Long.MAX_VALUE

    /** "Remind me later": the first break point at least [MIN_GAP] from now. */
    fun remindAt(played: Long): Long = nextAt(played)

    /** "No thanks": skips one more break point than [remindAt]. */
    fun noThanksAt(played: Long): Long = nextAt(played, skip = 1)

    /** The first break point at least [AFTER_OLD_ANSWER] from now. */
    fun afterOldAnswer(played: Long): Long = nextAt(played, AFTER_OLD_ANSWER)

    /** True when the ask may show NOW: not supporting and the user has passed [askAt]. */
    fun due(played: Long, askAt: Long, supporter: Boolean): Boolean =
        !supporter && played >= askAt
}
