package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tr

/**
 * Lets [content] be dragged to resize a companion panel: up and down for the [portrait] split,
 * sideways for the side panel. [onResize] gets the distance from where the drag started.
 */
@Composable
fun PanelResizeHandle(
    portrait: Boolean,
    onResizeStart: () -> Unit,
    onResize: (Float) -> Unit,
    onResizeEnd: () -> Unit,
    content: @Composable () -> Unit,
) {
    val resize = rememberUpdatedState(onResize)
    val moved = remember { FloatArray(1) }
    val drag = rememberDraggableState { delta ->
        moved[0] += delta
        resize.value(moved[0])
    }
    Box(
        Modifier.draggable(
            drag,
            if (portrait) Orientation.Vertical else Orientation.Horizontal,
            onDragStarted = { moved[0] = 0f; onResizeStart() },
            onDragStopped = { onResizeEnd() },
        ),
    ) { content() }
}

/** The bar between the game and the portrait companion; a tap runs [onAction]. */
@Composable
fun PortraitGrip(placement: PortraitLayout.Grip, onAction: () -> Unit) {
    val press = remember { MutableInteractionSource() }
    val label = tr("Resize the companion")
    Canvas(
        Modifier.size(96.dp, 20.dp)
            .semantics { contentDescription = label }
            .soundClickable(interactionSource = press, indication = null, onClick = onAction),
    ) {
        val bar = Size(size.width, size.height / 4)
        // The bar leans to the companion's side of the grip.
        val top = if (placement == PortraitLayout.Grip.ABOVE) size.height - 2 * bar.height else bar.height
        drawRoundRect(OptionColors.label, Offset(0f, top), bar, CornerRadius(bar.height / 2))
    }
}
