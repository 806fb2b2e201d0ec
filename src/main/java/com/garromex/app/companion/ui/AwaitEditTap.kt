package com.garromex.app.companion.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Waits on the Initial pass, before children, and accepts consumed downs too, so any tap on the
 * field switches it into edit mode.
 */
private suspend fun AwaitPointerEventScope.awaitEditTap(editing: MutableState<Boolean>) {
    // Only the first down matters. This function never sets editing back to false, so leaving edit
    // mode is handled elsewhere.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    editing.value = true
}
