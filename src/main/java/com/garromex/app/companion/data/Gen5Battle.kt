package com.garromex.app.companion.data

/** Pointer-chain layout used to locate battle state in a Gen 5 game. */
data class Gen5Battle(
    /** Byte address of the game system struct, the root of the chain. */
    val gameSystemPtr: Long,
    val offProcSys: Int = 8,
    val offCurrentProc: Int = 8,
    val offProcOverlay: Int = 4,
    val battleOverlay: Int = 93,
    val offProcParam: Int = 16,
    val offProcWork: Int = 20,
    val offCompetitor: Int = 0,
    val offRule: Int = 4,
    val offPlayerParty: Int = 36,
    val offFoeParty: Int = 40,
    val offParties: Int = 204,
    val partyStride: Int = 28,
    val offClient: Int = 16,
    val offAsking: Int = 8,
    val offAdapter: Int = 80,
    val offAdapterCommand: Int = 15,
    val offView: Int = 0,
    val offScd: Int = 384,
    val offInput: Int = 176,
    val offSlide: Int = 8,
    val offPanel: Int = 88,
    val offWaiting: Int = 96,
    val offSubscreen: Int = 152,
)
