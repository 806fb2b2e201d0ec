package com.garromex.app.game

/**
 * Every stage is optional. Programs default to null and smoothing defaults to no passes, so a
 * default value carries no program at all.
 */
data class PictureEffects(
    val colors: Program? = null,

    val smoothing: List<SmoothPass> = emptyList(),

    val unlit: Program? = null,

    val filter: Program? = null,

    /** When set, the unlit size is the whole-number-scaled size instead of the draw size. */
    val prescale: Boolean = false,

    val gridX: Float = 0f,
    val gridY: Float = 0f,
) {
    /** A named fragment program. */
    data class Program(
        val name: String,

        val fragment: String,
    )

    /** One smoothing stage; [size] picks its output size via [picturePassSize]. */
    data class SmoothPass(
        val program: Program,
        val size: PictureScale,
        val halfFloat: Boolean = false,
        val history: Int? = null,
    )
}
