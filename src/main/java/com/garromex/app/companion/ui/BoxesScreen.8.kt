package com.garromex.app.companion.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import com.garromex.app.companion.data.BoxView
import com.garromex.app.companion.i18n.tr

// The box window: a header row with step arrows around the box name, and the
// box wallpaper filling the space below it.
@Composable
private fun BoxWindow(
    view: BoxView,
    boxIndex: Int,
    boxCount: Int,
    state: BoxesUiState,
    metrics: GbaTextMetrics,
    onStep: (Int) -> Unit,
    modifier: Modifier,
) {
    val u = metrics.u
    val dark = OptionColors.dark

    // Header: step arrows flank the box name, which opens the box picker.
    val wallpaper = BoxWallpapers.paper(view.wallpaper)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3 * u),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(metrics.rowHeight + 12 * u),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HeaderButton(metrics, tr("Previous box"), Modifier.fillMaxHeight().width(u * 30), { onStep(-1) }) {
                ScrollArrow(true, u, dark)
            }
            // With weight 1f the name button takes whatever width the two 30u arrows leave.
            HeaderButton(metrics, tr("Pick a box"), Modifier.weight(1f).fillMaxHeight(), { state.picking = true }) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    if (wallpaper != null) {
                        // If the asset is missing, the spacer below still appears.
                        gbaAsset(wallpaper.wallAsset)?.let { wall ->
                            Image(
                                bitmap = wall,
                                contentDescription = null,
                                modifier = Modifier.size(1.5f * u),
                                contentScale = ContentScale.FillBounds,
                            )
                        }
                        Spacer(Modifier.width(3 * u))
                    }
                    // A single line with an ellipsis stops long names from growing the header.
                    Text(
                        text = view.name,
                        color = OptionColors.labelText(dark),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 4 * u),
                    )
                }
            }
            HeaderButton(metrics, tr("Next box"), Modifier.fillMaxHeight().width(u * 30), { onStep(1) }) {
                ScrollArrow(false, u, dark)
            }
        }

        Wallpaper(view, boxIndex, boxCount, state, metrics, onStep, Modifier.fillMaxWidth().weight(1f))
    }
}

// Vector "picture well": a rounded frame around a clipped screen with an
// offset grid of small squares. Everything is drawn in steps of [p] (one
// u-pixel in float px), so it reads as pixel art rather than a smooth shape.
private fun DrawScope.pictureWell(p: Float, dark: Boolean) {
    val b = 4f * p          // frame width (4 u-pixels), also the outer corner radius
    drawPixelRoundRect(PcColors.shade(Color(0xFF52525A), dark), Offset.Zero, size, b, p)
    // The inner rim is inset 2p per side with radius 2p, so 2p of the outer colour stays visible
    // as the border. For example, with p = 3 the outer radius is 12, the rim radius is 6, and the
    // screen inset is 12.
    drawPixelRoundRect(PcColors.shade(Color(0xFF7BB4D5), dark), Offset(2f * p, 2f * p), Size(size.width - b, size.height - b), b - 2f * p, p)
    val screen = Size(size.width - 8f * p, size.height - 8f * p)
    // With radius 0 the screen has square corners; only the frame is rounded.
    val shape = pixelRoundRectPath(screen, 0f, p, Offset(b, b))
    clipPath(shape) {
        drawRect(PcColors.shade(Color(0xFF9CCDEE), dark), Offset(b, b), screen)
        // This fill starts 8p in and ends 8p short of the far edges, so a 4p band of the darker
        // screen colour shows on every side.
        drawRect(PcColors.shade(Color(0xFFB4D5F6), dark), Offset(8f * p, 8f * p), Size(screen.width - 8f * p, screen.height - 8f * p))
        // Every other row of grid squares is shifted by one square.
        val grid = PcColors.shade(Color(0xFFD5E6FF), dark)
        var y = b
        var row = 0
        // The loops stop at the frame edge, but the last square can overhang it by up to 2p; the
        // clip trims that to the screen.
        while (y < size.height - b) {
            // Odd rows start one square (2p) further right, and columns repeat every 4p, so the
            // squares alternate like a checkerboard.
            val xOff = if (row % 2 == 0) 0f else 2f * p
            var x = b + xOff
            while (x < size.width - b) {
                drawRect(grid, Offset(x, y), Size(2f * p, 2f * p))
                x += 4f * p
            }
            y += 2f * p
            row++
        }
    }
}
