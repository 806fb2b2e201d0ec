package com.garromex.app.companion.data

/** Constants of the catch formula, shared by all engines. */
internal object CatchRules {
    /** Bit 7 of the battle type flags marks a Safari battle. */
    const val BATTLE_TYPE_SAFARI = 1 shl 7
    /** Size of one base-stats entry. */
    const val BASE_STATS_SIZE = 28
    /** Offset of the catch rate within a base-stats entry. */
    const val CATCH_RATE_OFF = 8
    const val CAUGHT_ABOVE = 254
    const val DIVE = 35
    const val DIVE_BALL = 7
    const val DIVE_MAP_TYPE = 5
    /** Offset of the EV yield within a base-stats entry. */
    const val EV_YIELD_OFF = 10
    const val GREAT_BALL = 3
    const val LUXURY_BALL = 11
    /**
     * The ball ids run from 1 to 12, each used once, with no gap or repeat.
     */
    const val MASTER_BALL = 1
    /**
     * Ratios are kept as integer pairs: MORE_NUM/MORE_DEN is 15/10, or 1.5, and
     * SAFARI_NUM/SAFARI_DEN is 1275/100, or 12.75.
     */
    const val MORE_DEN = 10
    const val MORE_NUM = 15
    const val NEST_BALL = 8
    const val NEST_LEVEL = 40
    const val NEST_MIN = 10
    const val NET = 30
    const val NET_BALL = 6
    const val NET_TYPE_A = 11
    const val NET_TYPE_B = 6
    const val PLAIN = 10
    const val POKE_BALL = 4
    const val PREMIER_BALL = 12
    const val REPEAT = 30
    const val REPEAT_BALL = 9
    const val SAFARI_BALL = 5
    const val SAFARI_DEN = 100
    const val SAFARI_NUM = 1275
    const val SHAKE_A = 0xFF0000
    const val SHAKE_B = 0xFFFF0
    const val SHAKES = 4
    const val STATUS_DOUBLE = 39
    const val STATUS_MORE = 216
    const val TIMER_BALL = 10
    const val TIMER_BASE = 10
    const val TIMER_MAX = 40
    const val TURN_COUNTER_OFF = 19
    const val ULTRA_BALL = 2

    /**
     * Holds four entries, the same count as SHAKES.
     */
    val BONUSES = intArrayOf(20, 15, 10, 15)
}
