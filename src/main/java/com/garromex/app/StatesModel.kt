package com.garromex.app

import java.io.File

/** The save-states screen's state: the root it is showing, its custom
 *  flag, the games listed there and the current move, if any. */
data class StatesModel(
    val root: File,
    val custom: Boolean,
    val games: List<StatesBrowser.Game>?,
    val moving: String? = null,
)
