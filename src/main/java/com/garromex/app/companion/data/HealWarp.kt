package com.garromex.app.companion.data

/**
 * Addresses and map parameters for a heal-location warp.
 */
data class HealWarp(
    val toHealLocation: Long,
    val toMapWarp: Long,
    val returnToField: Long,
    val saveBlock2Ptr: Long,
    val special: Map<Int, Int>,
    val genderMapsec: Int,
    val maleHeal: Int,
    val femaleHeal: Int,
    /** Whether SaveBlock2 sits at a static address rather than behind [saveBlock2Ptr]. */
    val saveBlock2Static: Boolean = false,
)
