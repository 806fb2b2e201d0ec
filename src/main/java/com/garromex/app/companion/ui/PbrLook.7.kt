package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.i18n.tr

@Composable
private fun PbrBackButton(
    scale: Float,
    enabled: Boolean,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    PbrButton(modifier, scale, enabled, onClick, label = tr("BACK"), selected = selected) {
        Box(
            Modifier
                .fillMaxSize()
                .drawBehind {
                    // Icon: a sheet with a return arrow curling out of it
                    val s = size
                    // The sheet covers x 0.20–0.54 and y 0.20–0.64 of the button, so the arrow's
                    // upright at x 0.72 clears it.
                    val paperRect = Rect(
                        Offset(s.width * 0.20f, s.height * 0.20f),
                        Size(s.width * 0.34f, s.height * 0.44f)
                    )
                    drawRoundRect(
                        Color(0xFF8D99A3),
                        topLeft = paperRect.topLeft,
                        size = paperRect.size,
                        cornerRadius = CornerRadius(3f * scale)
                    )
                    drawRoundRect(
                        Color(0xFFDFE4E8),
                        topLeft = paperRect.topLeft,
                        size = paperRect.size,
                        cornerRadius = CornerRadius(3f * scale),
                        style = Stroke(1.2f * scale)
                    )
                    val arrW = 5.5f * scale
                    val x0 = s.width * 0.72f
                    val y0 = s.height * 0.38f
                    val yTip = s.height * 0.76f
                    val xTip = s.width * 0.42f
                    val arrow = Path().apply {
                        moveTo(x0, y0)
                        lineTo(x0, yTip)
                        // The shaft stops arrW short of the tip. Its round cap then ends at xTip +
                        // 0.5 × arrW, inside the arrowhead, so only the head shows the point.
                        lineTo(xTip + arrW, yTip)
                    }
                    // The darker, wider stroke goes down first so the white stroke leaves a rim of
                    // 0.3 × arrW on each side, about 1.65 px at scale 1.
                    drawPath(
                        arrow,
                        Color(0xFF6E7C88),
                        style = Stroke(
                            arrW * 1.6f,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                    )
                    drawPath(
                        arrow,
                        Color.White,
                        style = Stroke(arrW, cap = StrokeCap.Round, join = StrokeJoin.Round)
                    )
                    // The head spans xTip − 0.6 × arrW to xTip + 1.4 × arrW and is drawn last,
                    // with no rim, over the shaft end.
                    val head = Path().apply {
                        moveTo(xTip - arrW * 0.6f, yTip)
                        lineTo(xTip + arrW * 1.4f, yTip - arrW * 1.6f)
                        lineTo(xTip + arrW * 1.4f, yTip + arrW * 1.6f)
                        close()
                    }
                    drawPath(head, Color.White)
                }
        ) {
            // Sizes are pixels times scale, turned into dp, so the glyph grows with the button
            // rather than with display density.
            PbrText(
                "B",
                with(LocalDensity.current) { (20f * scale).toDp() },
                Modifier
                    .align(Alignment.TopStart)
                    .padding(
                        start = with(LocalDensity.current) { (28f * scale).toDp() },
                        top = with(LocalDensity.current) { (22f * scale).toDp() }
                    ),
                Color(0xFF2A3540),
                0.dp
            )
        }
    }
}

@Composable
fun PbrPartyScreen(party: List<MonView>, onMonClick: (MonView) -> Unit) {
    PbrPartyGrid(party, Modifier.fillMaxSize(), onMonClick = onMonClick)
}
