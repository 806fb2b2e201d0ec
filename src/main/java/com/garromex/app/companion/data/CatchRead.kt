package com.garromex.app.companion.data

/** Everything read for one catch calculation, as one pass. */
data class CatchRead(
    val battleTypeFlags: Int,
    val refused: Int,
    val species: Int,
    val level: Int,
    val hp: Int,
    val maxHp: Int,
    val status1: Int,
    val type1: Int,
    val type2: Int,
    val catchRate: Int,
    val turnCounter: Int,
    /** -1 when not read. */
    val safariFactor: Int = -1,
)
