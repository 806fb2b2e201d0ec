package com.garromex.app.companion.ui

/**
 * One row of the texture-pack manager: a game and its pack details.
 */
class TexturePackView(
    val game: String,
    val textures: Int?,
    val bytes: Long = 0,
    val author: String = "",
    val version: String = "",
    /** Conversion progress; null when not converting. */
    val working: Float? = null,
    val error: String? = null,
)
