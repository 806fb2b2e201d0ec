package com.garromex.app.companion.data.coop

/** One presence snapshot of a partner. */
data class PresenceUpdate(
    val timeMs: Long,
    val valid: Boolean,
    val female: Boolean,
    val mapGroup: Int,
    val mapNum: Int,
    val fineX: Int,
    val fineY: Int,
    val facing: Int,
    /** Movement mode, one of the [PresenceMode] codes. */
    val mode: Int,
    /** Step counter; its low bit picks the walking frame. */
    val step: Int,
    val lookId: Int,
)
