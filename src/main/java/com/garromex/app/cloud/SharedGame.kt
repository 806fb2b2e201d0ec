package com.garromex.app.cloud

/** A game someone else has shared. */
data class SharedGame(
    val gameKey: String,
    val title: String,
    val platform: String,
    val trainer: String?,
    val playMinutes: Int?,
    val badges: Int?,
    val dexCaught: Int?,
    val party: List<TradeMon>,
    val updatedAt: Long,
)
