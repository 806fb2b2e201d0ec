package com.garromex.app.companion.coop

/**
 * The trainer paired with.
 */
data class CoopPartner(
    val peer: CoopPeerId,
    val name: String,
    val trainerId: Int,
    val female: Boolean,
    val save: CoopSaveId,
)
