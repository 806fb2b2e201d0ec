package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.gbaFocusRing

@Composable
private fun PcButton(
    p: BagPalette,
    tm: GbaTextMetrics,
    width: Dp,
    badge: String? = null,
    label: String = tr("PC"),
    selected: Boolean = true,
    onClick: () -> Unit
) {
    val unit = tm.u
    // The same interaction source feeds both the focus ring and the click handler, so focus gained
    // through the click target lights the ring.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val padX = unit * 6
    val padY = unit * 6
    val glowShape = PixelRoundedShape(unit * 6)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier =
            Modifier
                .padding(start = unit * 2)
                .width(width)
                .gbaFocusRing(focused, glowShape)
                .drawBehind {
                    drawLayeredBox(
                        layers = inPx(p.descLayers, unit.toPx()),
                        fill = p.descFill,
                        radius = p.corner * 3 / 2 * unit.toPx(),
                        showInnerBottom = true
                    )
                }
                .soundClickable(interaction, null, onClick = onClick)
                .padding(horizontal = padX, vertical = padY)
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (badge != null) {
                OptionBadge(
                    text = badge,
                    tm = tm,
                    color = OptionColors.newBadge
                )
            }
            // Label, followed by the in-game pointer icon when selected.
            Row(verticalAlignment = Alignment.CenterVertically) {
                GbaText(label, p.descText, p.descTextShadow, tm)
                if (selected) {
                    Spacer(Modifier.width(unit * 3))
                    // The icon's pixel size is the text's font pixel, so it matches the glyphs
                    // beside it.
                    ShadowedPixelIcon(
                        art = PixelIcons.inGame,
                        color = p.descText,
                        shadow = p.descTextShadow,
                        tm = tm,
                        px = with(LocalDensity.current) { tm.fontPixel.toDp() }
                    )
                }
            }
        }
    }
}

@Composable
private fun SortIcon(
    p: BagPalette,
    tm: GbaTextMetrics
) {
    // The box is sized in Dp from tm.u, but the drawing below measures in tm.fontPixel pixels, so
    // the glyph scales with the text's pixel size.
    Canvas(modifier = Modifier.size(tm.u * 10, tm.lineHeight)) {
        val unit = tm.fontPixel
        val cx = size.width / 2
        // For each triangle the shadow is drawn first, one font pixel right and down, so the main
        // colour then covers all of it except that offset edge.
        listOf(true, false).forEach { isUp ->
            drawPath(sortIconTriangle(cx, unit, unit, unit, isUp), p.descTextShadow)
            drawPath(sortIconTriangle(cx, unit, 0f, 0f, isUp), p.descText)
        }
    }
}

/**
 * One triangle of the sort glyph, centred horizontally on [cx] and shifted by ([x], [y]) so the
 * same shape can be drawn as a shadow copy. [ascending] picks an up- or down-pointing triangle.
 */
private fun sortIconTriangle(
    cx: Float,
    u: Float,
    x: Float,
    y: Float,
    ascending: Boolean
): Path =
    Path().apply {
        val w = GbaSize.optionSortIcon * u
        val h = GbaSize.optionSortIcon * u
        val left = cx - w / 2
        // This centres the triangle vertically on 4u; with u = 2 and h = 10, top = 8 - 5 = 3,
        // spanning 3 to 13.
        val top = (u * 4 - h / 2 + y)
        val half = w / 2
        if (ascending) {
            moveTo(left + half + x, top)
            lineTo(left + w + x, top + h)
            lineTo(left + x, top + h)
            close()
        } else {
            moveTo(left + x, top)
            lineTo(left + w + x, top)
            lineTo(left + half + x, top + h)
            close()
        }
    }
