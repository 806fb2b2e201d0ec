package com.garromex.app.companion.data

/**
 * A mon of your Nuzlocke team, fainted or not.
 */
data class NuzlockeMon(
    val personality: Long,
    val species: Int,
    val name: String,
    val level: Int,
    /** The area the mon was caught in. */
    val areaName: String = "",
    val dead: Boolean = false,
    val diedIn: String = "",
    val diedLevel: Int = 0,
)
