/*
 * Hides the side panel on the first pointer down when dismissal is allowed, the panel is shown and
 * not docked, and the tap's x lies below the width minus the panel width, outside the chrome
 * rects.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.dismissOnOutsideTap(
    state: GameScreenState,
    reserved: Array<List<Rect>>,
    dismissOnTap: () -> Boolean
) {
    // Using the Initial pass with requireUnconsumed false sees the down before children, even if
    // it is already consumed, and leaves it unconsumed.
    val initial = awaitFirstDown(
        requireUnconsumed = false,
        pass = PointerEventPass.Initial
    )
    val layout = state.side.arrange(state.width)
    // With width 1000 and panelWidth 300 the boundary is 700, so a down at x 650 can dismiss and
    // one at x 720 cannot.
    val boundary = state.width - layout.panelWidth
    // dismissOnTap runs first on every down, before the panel checks.
    if (dismissOnTap() && state.side.sideShown && !state.side.isDocked && initial.position.x < boundary) {
        // Taps on the reserved chrome areas never dismiss the panel.
        val chromeHit = reserved[0].any { rect ->
            rect.contains(offset = initial.position)
        }
        if (!chromeHit) {
            state.hide()
        }
    }
}
