package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

// Where the mini-map sits in the top-right corner, measured from the bezel rect.
private const val MINI_MAP_PAD = 5f
private const val MINI_MAP_WIDTH = 86f
private const val MINI_MAP_HEIGHT = 54f
private const val MINI_MAP_RADIUS = 7f
private const val MINI_MAP_INSET = 2.6f

private const val MINI_MAP_CORNER_RADIUS = 4.5f
private const val MINI_MAP_OVERWORLD_INSET = 0.8f
private const val MINI_MAP_OVERWORLD_RIM = 6.2f
private const val MINI_MAP_SHADOW_OFFSET = 1.2f
private const val MINI_MAP_PIN_SIZE = 15f
private const val MINI_MAP_PIN_TIP = 0.92f
private const val MINI_MAP_DOT = 2.5f

private fun readPanel(state: MutableState<XyPanel?>): XyPanel? = state.value

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun hudDp(density: Density, px: Float): Dp = with(density) { px.toDp() }

// Stores the panel, reports whether one is now open, then runs the follow-up callback.
private fun openPanel(
    onPanelChanged: (Boolean) -> Unit,
    onOpened: () -> Unit,
    panelState: MutableState<XyPanel?>,
    panel: XyPanel?,
) {
    // The panel is stored before the callbacks run, so they see it. A null panel reports false,
    // meaning closed.
    storePanel(panelState, panel)
    onPanelChanged(panel != null)
    onOpened()
}

private fun selectSummaryTab(
    tab: Int,
    tabState: MutableIntState,
    onPanelChanged: (Boolean) -> Unit,
    onOpened: () -> Unit,
    panelState: MutableState<XyPanel?>,
) {
    // The tab is set first, so the summary opens on it.
    storeIntState(tabState, tab)
    openPanel(onPanelChanged, onOpened, panelState, XyPanel.SUMMARY)
}

/**
 * This centres a strip 30 units wide, 7 units above. Width 200 at unit 4 gives (40, -28).
 */
private fun Density.summaryTabOffset(width: Float, unit: Float): IntOffset =
    IntOffset(((width - 30f * unit) / 2f).toInt(), (unit * -7f).toInt())

private fun Density.alignedOffset(left: Float, outerWidth: Float, innerWidth: Float, top: Float): IntOffset =
    IntOffset((left - (outerWidth - innerWidth) / 2f).toInt(), top.toInt())

private fun DrawScope.drawActionButton(action: XyAction, unit: Float) {
    drawXyGlyph(action, drawRoundButton(action, unit, 1.2f * unit, 1.8f * unit), unit)
}

@Composable
private fun rememberXyArt(name: String?): ImageBitmap? {
    val generation = rememberArtGeneration()
    // The generation is a key, so a new generation reloads the art. A null name gives null without
    // a lookup.
    return remember(name, generation) { name?.let { GameArt.get(it) } }
}

/**
 * Overworld mini-map: a window of the map art centred on the spot where possible,
 * with a pin (or a dot while no pin art is loaded) marking the spot itself.
 */
@Composable
private fun XyMinimap(
    spot: XyMapSpot,
    rect: Rect,
    unit: Float,
    tint: XyTint,
    onClick: () -> Unit,
) {
    val density = LocalDensity.current
    fun dp(px: Float): Dp = with(density) { px.toDp() }

    val map = rememberXyArt(spot.asset)
    val pin = rememberXyArt(spot.pin)
    val width = unit * MINI_MAP_WIDTH
    val height = unit * MINI_MAP_HEIGHT
    val inset = unit * MINI_MAP_INSET

    Box(
        modifier = Modifier
            .offset {
                val pad = unit * MINI_MAP_PAD
                // This is right-aligned inside rect. At unit 2 the pad is 10 and the width is 172.
                IntOffset((rect.right - pad - width).toInt(), (rect.top + pad).toInt())
            }
            .size(dp(width), dp(height))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val corner = CornerRadius(MINI_MAP_RADIUS * unit)
            // The shadow is drawn first and shifted down by 1.2 units. The outline then covers all
            // of it except a strip along the bottom edge.
            drawRoundRect(
                color = Color.Black.copy(alpha = 0.3f),
                topLeft = Offset(0f, MINI_MAP_SHADOW_OFFSET * unit),
                size = size,
                cornerRadius = corner,
            )
            drawRoundRect(color = tint.outline, cornerRadius = corner)

            val rimInset = MINI_MAP_OVERWORLD_INSET * unit
            // Insetting by 0.8 units leaves the outline showing as a thin border around the rim.
            val rim = Rect(rimInset, rimInset, size.width - rimInset, size.height - rimInset)
            drawRoundRect(
                brush = Brush.verticalGradient(
                    colors = listOf(tint.rimTop, tint.rimBottom),
                    startY = rim.top,
                    endY = rim.bottom,
                ),
                topLeft = rim.topLeft,
                size = rim.size,
                cornerRadius = CornerRadius(MINI_MAP_OVERWORLD_RIM * unit),
            )

            val view = Rect(inset, inset, size.width - inset, size.height - inset)
            // The viewport always spans 110 source pixels across.
            val scale = view.width / 110f
            // This always equals 110, since scale was derived from view.width. viewH follows the
            // box's aspect. At unit 2 the view is 161.6 by 97.6, scale is about 1.469, and the
            // window is about 110 by 66 source pixels.
            val viewW = view.width / scale
            val viewH = view.height / scale
            // When the map is narrower or shorter than the viewport, the upper bound is clamped to
            // 0, so coerceIn never gets a maximum below its minimum and the window starts at the
            // map's edge. For example, spot.x 30 with viewW 110 gives -25, which is raised to 0.
            val srcX = (spot.x - viewW / 2).coerceIn(0f, (spot.mapW - viewW).coerceAtLeast(0f))
            val srcY = (spot.y - viewH / 2).coerceIn(0f, (spot.mapH - viewH).coerceAtLeast(0f))

            val clip = Path().apply {
                addRoundRect(RoundRect(view, CornerRadius(MINI_MAP_CORNER_RADIUS * unit)))
            }
            clipPath(clip) {
                // This fill shows wherever the map art is missing or does not cover the view.
                drawRect(color = Color(0xFF3C7FC0), topLeft = view.topLeft, size = view.size)
                if (map != null) {
                    // The source region is truncated to whole pixels and kept at least 1 wide and
                    // high, so it never asks for an empty region.
                    drawImage(
                        image = map,
                        srcOffset = IntOffset(srcX.toInt(), srcY.toInt()),
                        srcSize = IntSize(viewW.toInt().coerceAtLeast(1), viewH.toInt().coerceAtLeast(1)),
                        dstOffset = IntOffset(view.left.toInt(), view.top.toInt()),
                        dstSize = IntSize(view.width.toInt(), view.height.toInt()),
                    )
                }
                // This uses the clamped srcX and srcY, so near a map edge the marker moves off
                // centre but still lands on the spot.
                val spotPos = Offset(
                    view.left + (spot.x - srcX) * scale,
                    view.top + (spot.y - srcY) * scale,
                )
                if (pin != null) {
                    // The pin's tip, not its centre, rests on the spot.
                    val pinSize = MINI_MAP_PIN_SIZE * unit
                    val pinPx = pinSize.toInt()
                    drawImage(
                        image = pin,
                        dstOffset = IntOffset(
                            (spotPos.x - pinSize / 2).toInt(),
                            (spotPos.y - MINI_MAP_PIN_TIP * pinSize).toInt(),
                        ),
                        dstSize = IntSize(pinPx, pinPx),
                    )
                } else {
                    drawCircle(color = Color(0xFFE83030), radius = unit * MINI_MAP_DOT, center = spotPos)
                }
            }
        }
    }
}
