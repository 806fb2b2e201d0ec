package com.garromex.app.companion.data

/**
 * Flash-related ROM addresses, flags and field parameters for one game.
 */
data class FlashFns(
    val flagGet: Long,
    val badgeFlag: Int,
    val litFlag: Int,
    val setUpFieldMoveFlash: Long,
    val menuFieldCallback: Long,
    val postMenuFieldCallback: Long,
    val fieldCallbacks: List<Long>,
    val partyMenuSlotId: Long,
    val mapHeader: Long,
    val codeCrcs: List<Long>,
    val badgeCheck: Long = 0,
    val badgeCheckCrc: Long = 0,
    val caveOff: Int = 21,
    val badgeFn: Long = 0,
    val fieldMove: Int = 0,
    val flashMove: Int = 148,
    val monMoveField: Int = 13,
    val monEggField: Int = 45,
) {
    /** [flagGet] and [setUpFieldMoveFlash], followed by every entry of [fieldCallbacks]. */
    val functions: List<Long> get() = listOf(flagGet, setUpFieldMoveFlash) + fieldCallbacks
}
