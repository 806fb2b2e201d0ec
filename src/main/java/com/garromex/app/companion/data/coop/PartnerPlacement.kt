package com.garromex.app.companion.data.coop

/** The fully-resolved render of one partner — a ready value for a sprite layer. */
data class PartnerPlacement(
    val fineX: Int,
    val fineY: Int,
    val frame: Int,
    val hflip: Boolean,
    /** Blob frame to draw, or -1 for the ordinary sheet `frame` (see PartnerFrames.blob). */
    val blobFrame: Int,
    /** Vertical sprite offset. */
    val bob: Int,
    val female: Boolean,
    val lookId: Int,
)
