package com.garromex.app.companion.data

/** A job posted on the board: who wants what, and what it pays. */

data class PmdJob(
    val kind: PmdJobKind,
    val client: Int,
    val target: Int,
    val dungeonId: Int,
    val floor: Int,
    val item: Int,
    val reward: PmdReward,
    val rewardItem: Int,
)
