package com.garromex.app.companion.data

/**
 * A game blocked by exact dump identity ([sha1s]), with [crc32s]/[sizes] as
 * coarse pre-filters (see [BlockedGames]).
 */
data class BlockedGame(
    val title: String,
    val sha1s: Set<String>,
    val crc32s: Set<String>,
    val sizes: Set<Long>,
    val reason: String,
    val action: BlockedAction? = null,
)
