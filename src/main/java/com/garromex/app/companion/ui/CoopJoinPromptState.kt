package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The join prompt; A = join or decline per [cursorJoin], B = decline. */
internal class CoopJoinPromptState {
    var hostName by mutableStateOf("")
    var kind by mutableStateOf(1)
    var twoTrainers by mutableStateOf(false)
    /** Lines describing the foes. */
    var foes by mutableStateOf(emptyList<String>())
    var secondsLeft by mutableStateOf(30)
    /**
     * Starts on join, so an immediate A joins; any arrow key flips it.
     */
    var cursorJoin by mutableStateOf(true)
}
