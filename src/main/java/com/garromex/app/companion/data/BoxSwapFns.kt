package com.garromex.app.companion.data

/**
 * Addresses of the game routines and storage pointer used for box swaps,
 * together with the code CRCs they are checked against. [staticStorage]
 * marks a title whose box storage sits at a fixed address rather than
 * behind a pointer.
 */
data class BoxSwapFns(
    val boxMonToMon: Long,
    val boxMonRestorePP: Long,
    val getBoxMonData: Long,
    val storagePtr: Long,
    val codeCrcs: List<Long>,
    val staticStorage: Boolean = false,
)
