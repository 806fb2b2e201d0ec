package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.ui.theme.gbaFocusRing

/** A focusable folder tab. The selected tab widens by its fill reach; with [squareToBar]
 *  its layers are carried out toward the bar. [offsetY] is the bar lift. */
@Composable
private fun FolderTab(
    label: String,
    palette: BagPalette,
    metrics: GbaTextMetrics,
    selected: Boolean,
    squareToBar: Boolean,
    reserve: Dp,
    offsetY: Dp,
    onClick: () -> Unit,
) {
    KeepCaps {
        val u = metrics.u
        // The same source feeds soundClickable and isFocused, so focus gained through the
        // clickable drives the focus ring.
        val interactionSource = remember { MutableInteractionSource() }
        // A selected tab widens by selectedFillReach units, and the end padding grows by the same
        // amount, so the label area keeps the same width whether or not the tab is selected.
        val selectedExtra = if (selected) palette.selectedFillReach else 0
        val isFocused by interactionSource.collectIsFocusedAsState()

        if (modernView) {
            // The same 6 units are passed in pixels to drawModernFolderTab, so the focus ring's
            // left corners match the drawn tab.
            val r = u * 6
            Box(
                modifier = Modifier
                    .width(reserve)
                    .drawBehind {
                        drawModernFolderTab(
                            false,
                            palette.fill,
                            // Unselected: the fill mixed 10% toward headerFill.
                            if (selected) OptionColors.headerFill else
                                lerp(palette.fill, OptionColors.headerFill, 0.10f),
                            palette.panelLayers.first().first,
                            u.toPx() * 6,
                            offsetY.toPx() + 2.dp.toPx(),
                        )
                    }
                    .soundClickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                    .gbaFocusRing(
                        isFocused,
                        RoundedCornerShape(topStart = r, bottomStart = r),
                    )
                    .padding(start = u * 7, top = u * 5, end = u * 4, bottom = u * 5),
                contentAlignment = Alignment.CenterStart,
            ) {
                GbaText(
                    text = label,
                    color = if (selected) OptionColors.headerText else palette.text,
                    shadow = Color.Transparent,
                    metrics = rememberGbaTextMetrics(1f),
                    singleLine = true,
                )
            }
            // The modern look ends here and never reaches the layered drawing below.
            return@KeepCaps
        }

        Box(
            modifier = Modifier
                .width(reserve + (u * selectedExtra))
                .drawBehind {
                    val unitPx = u.toPx()
                    val corner = palette.corner * unitPx
                    val layers = palette.tabLayers.inPx(unitPx)

                    if (!selected) {
                        drawLayeredBox(layers, palette.tabFill, corner, true)
                        return@drawBehind
                    }

                    val reservePx = reserve.toPx()
                    val (outerColor, outerWidth) = layers.first()
                    // The outer layer stops selectedBorderReach units past reserve, so the widened
                    // part beyond it shows only the inner layers.
                    val bandEnd = reservePx + palette.selectedBorderReach * unitPx

                    // Outer layer only up to the selected border band; the inner layers
                    // are inset on the left, top and bottom and run to the right edge.
                    clipRect(0f, 0f, bandEnd, size.height, ClipOp.Intersect) {
                        // Fill the whole clipped box with the outer colour; the inset layers drawn
                        // next leave only its rim showing.
                        drawLayeredBox(emptyList(), outerColor, corner, true)
                    }
                    // A right inset of 0 lets the inner layers cover the outer rim on the right,
                    // which leaves that side open.
                    inset(outerWidth, outerWidth, 0f, outerWidth) {
                        // Shrinking the corner by the outer width keeps the inner curve concentric
                        // with the outer one.
                        drawLayeredBox(layers.drop(1), palette.tabFill, corner - outerWidth, true)
                    }

                    if (squareToBar) {
                        // Carry each layer's row on past the tab toward the bar.
                        val reachEnd = reservePx + corner + unitPx
                        var y = 0f
                        layers.forEachIndexed { index, (color, width) ->
                            val start = if (index == 0) bandEnd else size.width
                            // Skip rows that have nothing left to reach, so no rectangle gets a
                            // negative width.
                            if (reachEnd > start) {
                                drawRect(color, Offset(start, y), Size(reachEnd - start, width))
                            }
                            y += width
                        }
                        // This is the part of the corner not covered by layer rows. For example,
                        // with a 6px corner and layers of 2px and 1px, a 3x3 fill square is drawn
                        // at (width, 3).
                        val rest = corner - y
                        if (rest > 0f) {
                            drawRect(palette.tabFill, Offset(size.width, y), Size(rest, rest))
                        }
                    }
                }
                .soundClickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                .gbaFocusRing(isFocused, PixelRoundedShape(3 * u))
                .padding(start = u * 10, top = u * 6, end = u * (10 + selectedExtra), bottom = u * 6),
            contentAlignment = Alignment.CenterStart,
        ) {
            GbaText(
                text = label,
                color = palette.tabText,
                shadow = palette.tabTextShadow,
                metrics = metrics,
                modifier = Modifier
                    .fillMaxWidth()
                    .drawBehind {
                        // Underline the selected tab.
                        if (selected) {
                            val thickness = 4 * u.toPx()
                            // The 4-unit line is centred on 14 font pixels down.
                            drawPixelRoundRect(
                                fill = palette.tabUnderline,
                                topLeft = Offset(0f, 14 * metrics.fontPixel - thickness / 2f),
                                size = Size(size.width, thickness),
                                cornerRadius = thickness / 2f,
                            )
                        }
                    },
            )
        }
    }
}
