package com.garromex.app.companion

/** Edge values of a skin: top, bottom, left and right. */
data class SkinEdges(
    val top: Float = 0f,
    val bottom: Float = 0f,
    val left: Float = 0f,
    val right: Float = 0f,
)
