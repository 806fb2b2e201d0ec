package com.garromex.app.companion.data

/**
 * A lightweight read of a trainer sheet: name, trainer ID, play time and the optional
 * badge and Pokédex counts.
 */
data class TrainerGlance(
    val name: String,
    val trainerId: Int,
    val hours: Int,
    val minutes: Int,
    /** Badge count, or null when not available. */
    val badges: Int?,
    /** Pokédex caught/seen counts, or null when not available. */
    val dexCaught: Int? = null,
    val dexSeen: Int? = null,
)
