package com.garromex.app.companion.ui

import com.garromex.app.companion.SharedStatesBrowser

/** View model for the shared states viewer. */
data class SharedStatesModel(
    val rootDisplay: String,
    val custom: Boolean,
    val games: List<SharedStatesBrowser.GameStates>?,
    val moving: String? = null,
)
