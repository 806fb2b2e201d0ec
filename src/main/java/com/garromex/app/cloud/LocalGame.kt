package com.garromex.app.cloud

import java.io.File

/** A game known on this device, with its save file. */
data class LocalGame(
    val gameKey: String,
    val title: String,
    val platform: String,
    val save: File,
    val gameCode: String? = null,
    val retail: Boolean = false,
)
