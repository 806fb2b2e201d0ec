package com.garromex.app.companion.ui

/** A boss trainer: name, party, and whether they have been beaten. */
data class XyBoss(
    val name: String,
    val team: List<XyBossMon>,
    val beaten: Boolean = false,
)
