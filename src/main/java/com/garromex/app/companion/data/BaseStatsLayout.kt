package com.garromex.app.companion.data

/**
 * Field offsets/widths inside one species record.
 */
data class BaseStatsLayout(
    val stride: Int = 28,
    val genderOff: Int = 16,
    val eggGroupsOff: Int = 20,
    val abilitiesOff: Int = 22,
    val abilityU16: Boolean = false,
    val statsU16: Boolean = false,
    val typesOff: Int = 6,
    val catchRateOff: Int = 8,
    val eggGroupsPacked: Boolean = false
)

/** The vanilla species record layout: every default of [BaseStatsLayout]. */
val VANILLA_BASE_STATS = BaseStatsLayout()
