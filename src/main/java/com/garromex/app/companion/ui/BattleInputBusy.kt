package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.garromex.app.companion.BattleInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * [BattleInput.busy], read every [BUSY_POLL_MS] ms while an input is present; false without one.
 * A timed poll on the main looper, not a frame loop: awaiting every frame would keep a frame
 * pending for good, and only a changed value asks for a new frame.
 */
@Composable
internal fun rememberBattleInputBusy(input: BattleInput?): Boolean {
    var busy by remember(input) { mutableStateOf(input?.busy ?: false) }
    LaunchedEffect(input) {
        if (input != null) withContext(Dispatchers.Main) { while (true) { busy = input.busy; delay(BUSY_POLL_MS) } }
    }
    return busy
}

/** About three frames: a plan of the battle input runs for many more. */
private const val BUSY_POLL_MS = 50L
