/*
 * Passes every pointer event and its pass to onPointerEvent, ignoring bounds, and relays
 * cancellation to onCancel. The callbacks are vars so TouchControlsPointerElement.update can swap
 * them on a live node.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.unit.IntSize

internal class TouchControlsPointerNode(
    var passMisses: Boolean,
    var onPointerEvent: (PointerEvent, PointerEventPass) -> Unit,
    var onCancel: () -> Unit
) : Modifier.Node(), PointerInputModifierNode {
    // Lets sibling nodes also receive pointer input when misses are passed through.
    override fun sharePointerInputWithSiblings(): Boolean = passMisses

    override fun onPointerEvent(
        pointerEvent: PointerEvent,
        pass: PointerEventPass,
        bounds: IntSize
    ) {
        // Runs once per dispatch pass, so the callback can see the same event several times.
        onPointerEvent.invoke(pointerEvent, pass)
    }

    override fun onCancelPointerInput() {
        onCancel()
    }
}
