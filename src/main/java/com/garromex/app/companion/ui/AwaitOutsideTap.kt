package com.garromex.app.companion.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Hides the side panel when a press lands left of it and outside every [reserved] rect,
 * if [dismissOnTap] allows it.
 */
internal suspend fun AwaitPointerEventScope.awaitOutsideTap(
    state: GameScreenState,
    reserved: Array<List<Rect>>,
    dismissOnTap: State<() -> Boolean>,
) {
    // The Initial pass with consumed presses allowed means children consuming the press cannot
    // hide it here.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val side = state.side
    val placement = side.arrange(state.width)
    // With width 1080 and panel width 400, only presses left of x 680 count.
    val panelLeft = state.width - placement.panelWidth
    // The predicate is read at each press, so the latest value applies.
    val controlsConsume = dismissOnTap.value()
    if (controlsConsume && side.sideShown && !side.isDocked &&
        down.position.x < panelLeft
    ) {
        // Presses on reserved chrome rects never dismiss the panel.
        if (reserved[0].none { it.contains(down.position) }) state.hide()
    }
}
