package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import com.garromex.app.companion.BattleInput

/** [BattleInput.busy], read once per frame while an input is present; false without one. */
@Composable
internal fun rememberBattleInputBusy(input: BattleInput?): Boolean {
    var busy by remember(input) { mutableStateOf(input?.busy ?: false) }
    LaunchedEffect(input) { while (input != null) { withFrameMillis {}; busy = input.busy } }
    return busy
}
