package com.garromex.app.companion

/** État d'un tip. */
data class TipRecord(
    val shows: Int = 0,
    val lastShownAt: Long = -1L, // -1 = jamais montré
    val done: Boolean = false,
)
