package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.times
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.i18n.tr
import kotlin.collections.ArrayDeque
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
internal fun MonPanel(
    view: MonView,
    number: String?,
    pixel: Dp,
    textColor: Color,
    shadowColor: Color,
    outlineColor: Color,
    fillColor: Color,
    metrics: GbaTextMetrics,
    smallMetrics: GbaTextMetrics,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Level and gender side by side, followed by the optional number.
    val header: @Composable () -> Unit = {
        FlowRow {
            Row(
                Modifier.align(Alignment.CenterVertically).padding(end = 4 * pixel),
                horizontalArrangement = Arrangement.spacedBy(4 * pixel),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GbaText(tr("Lv{0}", view.level), textColor, shadowColor, smallMetrics)
                GenderMark(view.genderSymbol, smallMetrics)
            }
            if (number != null) {
                GbaText(
                    "#" + number,
                    textColor,
                    shadowColor,
                    metrics,
                    Modifier.align(Alignment.CenterVertically),
                )
            }
        }
    }
    // Outline filled edge to edge, with the panel colour inset by two pixels.
    val headerPanel = Modifier.drawBehind {
        drawRect(outlineColor)
        // The fill is inset by two pixels on each side, hence minus four. With pixel = 3px, a
        // 100x50 box gets a fill at (6,6) of 88x38.
        drawRect(
            color = fillColor,
            topLeft = Offset(pixel.toPx() * 2, 2 * pixel.toPx()),
            size = Size(size.width - pixel.toPx() * 4, size.height - 4 * pixel.toPx()),
        )
    }
    val bodyPanel = Modifier.drawBehind {
        drawRect(outlineColor)
        drawRect(
            color = fillColor,
            topLeft = Offset(pixel.toPx() * 2, 2 * pixel.toPx()),
            size = Size(size.width - pixel.toPx() * 4, size.height - 4 * pixel.toPx()),
        )
    }
    Column(modifier) {
        // Padding of four pixels keeps the content two pixels inside the fill.
        Box(headerPanel.padding(4 * pixel)) { header() }
        Box(bodyPanel.padding(4 * pixel)) { content() }
    }
}
