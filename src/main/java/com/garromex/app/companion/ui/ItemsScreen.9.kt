package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.ui.theme.gbaFocusRing

// Focusable sort button with GBA focus ring and click sound
@Composable
private fun SortButton(
    label: String,
    palette: BagPalette,
    metrics: GbaTextMetrics,
    width: Dp,
    onClick: () -> Unit,
) {
    val cellPx = metrics.u
    val interactionSource = remember { MutableInteractionSource() }
    // The same source goes to soundClickable, so focus gained through that clickable is what turns
    // the ring on.
    val isFocused by interactionSource.collectIsFocusedAsState()
    val rowShape = PixelRoundedShape(cellPx * 6)
    // Start padding sits outside the fixed width and the drawn box; the 6-cell inner padding comes
    // after drawBehind, so the box spans content plus padding.
    Row(
        Modifier
            .padding(start = cellPx * 2)
            .width(width)
            .gbaFocusRing(isFocused, rowShape)
            .drawBehind {
                // Corner radius is palette.corner scaled by 3/2 in cells, e.g. corner 2 gives 3
                // cells.
                drawLayeredBox(
                    inPx(palette.descLayers, cellPx.toPx()),
                    palette.descFill, palette.corner.times(3).div(2).times(cellPx.toPx()),
                    drawTopEdge = true,
                )
            }
            .soundClickable(interactionSource, null, onClick = onClick)
            .padding(horizontal = cellPx * 6, vertical = cellPx * 6),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SortIcon(palette, metrics)
        Spacer(Modifier.width(cellPx * 4))
        GbaText(label, palette.descText, palette.descTextShadow, metrics)
    }
}
