package com.garromex.app.game

/** Each pass's size when its multiplier names a position rather than a scale on the source. */
data class PicturePassSizes(
    val kx: Int, val ky: Int,
    val integerW: Int, val integerH: Int,
    val unlitW: Int, val unlitH: Int,
)
