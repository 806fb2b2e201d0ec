package com.garromex.app.companion.data

/** Engine function addresses and layout data used to perform a fly. */
data class FlyFns(
    val flagGet: Long,
    val badgeFlag: Int,
    val setUpFieldMoveFly: Long,
    val getMapsecType: Long,
    val fadeScreen: Long,
    val lockControls: Long,
    val unlockControls: Long,
    val setFlyWarpDestination: Long,
    val partyMenuSlotId: Long,
    val destinations: Long,
    val firstMapsec: Int,
    val count: Int,
    val codeCrcs: List<Long>,
    val flyTypes: Set<Int> = setOf(2),
    val extraMapsecs: List<Int> = emptyList(),
    val healWarp: HealWarp? = null,
    val flyMove: Int = 19,
    val getMapsecTypeAltCrc: Long? = null,
    val moveField: Int = 13,
    val eggField: Int = 45,
    val mapHeader: Long = 0L,
    val spots: FlySpots? = null,
    val regionMap: RegionMapPin? = null,
    val withoutMove: FlyWithoutMove? = null,
) {
    /** The fixed functions, followed by the heal-warp functions when present, else the fly-warp setter. */
    val functions: List<Long>
        get() = listOf(
            flagGet, setUpFieldMoveFly, getMapsecType, fadeScreen, lockControls, unlockControls,
        ) + (healWarp?.let { listOf(it.toHealLocation, it.toMapWarp, it.returnToField) }
            ?: listOf(setFlyWarpDestination))
}
