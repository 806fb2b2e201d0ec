package com.garromex.app.companion.data

/** What one engine's catch path is assembled from (see [CATCH_ENGINES]). */
internal data class CatchEngine(
    /** The engine it describes. */
    val id: String,
    val length: Int,
    val shape: Long,
    /** The engine's own rate-zero refusal. */
    val refused: Int,
)
