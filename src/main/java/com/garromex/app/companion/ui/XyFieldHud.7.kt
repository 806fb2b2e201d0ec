package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/** Renders one map panel: art → pin → located spot → name tab. */
@Composable
private fun XyMapPanel(
    spot: XyMapSpot,
    label: String,
    rect: Rect,
    s: Float,
    support: Float,
    t: XyTint,
    onClick: () -> Unit,
) {
    val density = LocalDensity.current
    val asset = rememberXyArt(spot.asset)
    val pin = rememberXyArt(spot.pin)
    // Whole panel is the tap target.
    Box(
        Modifier.fillMaxSize().clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onClick,
        ),
    )
    val g = s * 4f
    val labelH = 14f * s
    val maxH = rect.height - support - labelH
    // Uniform scale fits the map to the tighter of width (40*s total side margin) and the height
    // left after support, label and the 2*g inset. For example, with s=1, a 300x200 rect, support
    // 20 and a 260x200 map, the width allows 1.0 and the height allows 158/200=0.79, so 0.79 wins.
    val baseScale = min(
        (rect.width - 40f * s) / spot.mapW,
        (maxH - 2f * g) / spot.mapH,
    )
    // Box is the scaled map plus g on each side, matching the inset of mapRect below.
    val boxW = spot.mapW * baseScale + 2f * g
    val boxH = spot.mapH * baseScale + 2f * g
    val ox = rect.left + (rect.width - boxW) / 2f
    // The floating name banner pokes out over the panel's top edge.
    val oy = rect.top + 10f * s

    // At phase 0 the alpha is 0.35, and at phase 1 it is 0.85.
    val phase by rememberLoopPhase(700, 10, true)
    // Pulse alpha swings between 0.35 and 0.85.
    val pulseA = (0.5f - cos(phase * PI.toFloat()) * 0.5f) * 0.5f + 0.35f

    val boxWDp = with(density) { boxW.toDp() }
    val boxHDp = with(density) { boxH.toDp() }
    Box(
        modifier = Modifier
            .offset { IntOffset(ox.toInt(), oy.toInt()) }
            .size(boxWDp, boxHDp),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val panelR = CornerRadius(8f * s)
            // Drop shadow, offset a hair down.
            drawRoundRect(
                color = Color.Black.copy(alpha = 0.30f),
                topLeft = Offset(0f, 1.5f * s),
                size = size,
                cornerRadius = panelR,
            )
            // Outline in the tint's colour.
            drawRoundRect(
                color = t.outline,
                topLeft = Offset.Zero,
                size = size,
                cornerRadius = panelR,
            )
            // Gloss gradient fill inside, from the tint's rim colours.
            val bg = Rect(1.2f * s, 1.2f * s, size.width - 1.2f * s, size.height - 1.2f * s)
            // Inset by 1.2*s over the outline, so only a 1.2*s rim of outline shows. The radius
            // shrinks to match.
            drawRoundRect(
                brush = Brush.verticalGradient(listOf(t.rimTop, t.rimBottom), bg.top, bg.bottom),
                topLeft = bg.topLeft,
                size = bg.size,
                cornerRadius = CornerRadius(7f * s),
            )

            val mapRect = Rect(g, g, size.width - g, size.height - g)
            val mapSize = IntSize(mapRect.width.toInt(), mapRect.height.toInt())
            // Without map art, the framed panel and spot marker still draw.
            asset?.let {
                drawImage(
                    image = it,
                    dstOffset = IntOffset(mapRect.left.toInt(), mapRect.top.toInt()),
                    dstSize = mapSize,
                )
            }
            // Spots smaller than 8 map units still get a visible ring. The same baseScale as the
            // art keeps the ring aligned with the map.
            val box2W = max(spot.w, 8f) * baseScale
            val box2H = max(spot.h, 8f) * baseScale
            val center = Offset(mapRect.left + spot.x * baseScale, mapRect.top + spot.y * baseScale)
            // Pulsing ring around the current spot.
            drawRoundRect(
                color = Color(0xFFFF8A1E).copy(alpha = pulseA),
                topLeft = Offset(center.x - box2W / 2f, center.y - box2H / 2f),
                size = Size(box2W, box2H),
                cornerRadius = CornerRadius(min(box2W, box2H) / 2f),
                style = Stroke(width = 1.6f * s),
            )

            // Without pin art, a small red dot marks the spot instead.
            pin?.let {
                // Pin is 24 map units times 1.4, so at baseScale 0.79 it is about 26px. Placing
                // its top 92% of its height above the spot puts that point of the image on the
                // spot.
                val pinPx = (24f * baseScale) * 1.4f
                drawImage(
                    image = it,
                    dstOffset = IntOffset(
                        (center.x - pinPx / 2f).toInt(),
                        (center.y - pinPx * 0.92f).toInt(),
                    ),
                    dstSize = IntSize(pinPx.toInt(), pinPx.toInt()),
                )
            } ?: drawCircle(
                color = Color(0xFFE83030),
                radius = 3f * s,
                center = center,
            )
        }
        // Floating name tab straddling the panel's top-left corner,
        // drawn in the panel's tint with white text.
        if (label.isNotEmpty()) {
            // Negative y lifts the 11*s-high tab about half above the box's top edge.
            Box(
                modifier = Modifier
                    .offset { IntOffset((8f * s).toInt(), (-5f * s).toInt()) }
                    .height(with(density) { (11f * s).toDp() }),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Tab background behind the label.
                Canvas(Modifier.matchParentSize()) { drawXyTab(this, t) }
                XyText(
                    " $label ",
                    size = 7f * s,
                    color = Color.White,
                    shadow = Color.Black,
                    shadowDy = s * 0.7f,
                    modifier = Modifier.padding(
                        horizontal = with(density) { (3f * s).toDp() },
                    ),
                )
            }
        }
    }
}
