/*
 * Runs an endless pointer loop that turns touches in the editor area into layout edits through the
 * supplied resize and moveTo callbacks. Touch positions are shifted by the area's top-left before
 * hit testing. The placed items are read afresh at each new touch. Selection and drag status go
 * back to the caller through selected and dragging. Once a pinch baseline is set, it stays set
 * until every finger lifts.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchLayout
import com.garromex.app.companion.TouchStage
import kotlin.math.abs

/**
 * Editor gesture loop. A fresh touch selects the topmost control under the finger and drags it;
 * a second finger pinches to resize it. Lifting every finger ends the drag.
 */
internal suspend fun PointerInputScope.touchLayoutDrag(
    area: Rect,
    currentPlaced: State<TouchGeometry.Placed>,
    selected: MutableState<TouchButton?>,
    dragging: MutableState<Boolean>,
    stage: TouchStage,
    layout: MutableState<TouchLayout>,
    snap: MutableState<Boolean>,
    resize: (TouchStage, State<TouchGeometry.Placed>, MutableState<TouchLayout>, TouchButton, Float) -> Unit,
    moveTo: (
        State<TouchGeometry.Placed>,
        MutableState<Boolean>,
        TouchStage,
        MutableState<TouchLayout>,
        TouchButton,
        Float,
        Float,
    ) -> Unit,
) {
    awaitPointerEventScope {
        while (true) {
            // Events with no newly pressed pointer are skipped, so the loop waits here between
            // gestures.
            val start = awaitPointerEvent().changes
                .firstOrNull { it.pressed && !it.previousPressed } ?: continue
            val startOffset = start.position - area.topLeft
            val placed = currentPlaced.value
            val hit = placed.items
                .lastOrNull { with(TouchGeometry) { it.contains(startOffset.x, startOffset.y, 6f * placed.dp) } }
            // This is set before the null check, so tapping empty space clears the selection.
            selected.value = hit?.button
            if (hit == null) continue
            // Finger position relative to the control's centre, kept for the whole drag
            val grab = Offset(startOffset.x - hit.cx, startOffset.y - hit.cy)
            dragging.value = true
            // Zero means no pinch baseline has been recorded yet.
            var pinchDistance = 0f

            while (true) {
                val event = awaitPointerEvent()
                val down = event.changes.filter { it.pressed }
                if (down.isEmpty()) {
                    dragging.value = false
                    break
                }
                // Consuming every change keeps other pointer handlers from reacting during the
                // drag.
                event.changes.forEach { it.consume() }
                if (down.size >= 2) {
                    val distance = (down[0].position - down[1].position).getDistance()
                    // From a baseline of 200, a distance of 210 gives a change of 0.05, which
                    // triggers a resize by 1.05 and sets 210 as the new baseline. A distance of
                    // 205 (0.025) is ignored and the baseline stays, so small moves add up.
                    if (pinchDistance > 0f && abs(distance / pinchDistance - 1f) > 0.04f) {
                        resize(stage, currentPlaced, layout, hit.button, distance / pinchDistance)
                        pinchDistance = distance
                    } else if (pinchDistance == 0f) {
                        pinchDistance = distance
                    }
                } else if (pinchDistance == 0f) {
                    // Once a pinch has started, a single remaining finger no longer moves the control
                    val offset = down[0].position - area.topLeft
                    // Subtracting grab keeps the control's centre at the same offset from the
                    // finger, so the control does not jump.
                    moveTo(currentPlaced, snap, stage, layout, hit.button, offset.x - grab.x, offset.y - grab.y)
                }
            }
        }
    }
}
