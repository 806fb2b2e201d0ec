package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.typeLabel
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors

// Draws one move card: its name, the verdict label against the foe,
// the type label in the type colour and the power points.
@Composable
private fun MoveCardText(view: MoveView, density: Float, scale: Float, textColor: androidx.compose.ui.graphics.Color, badgeInk: androidx.compose.ui.graphics.Color, badgeFill: androidx.compose.ui.graphics.Color, verdictInk: androidx.compose.ui.graphics.Color) {
    // Used to turn unit counts into Dp through moveCardTextDp: scale 3 and 2 units give 6 px,
    // which is 3 dp at density 2.
    val stroke = LocalDensity.current
    // Types missing from the colour table fall back to mid grey.
    val typeColor = AppColors.typeColors[view.type] ?: Color(0xFF8A8A8A)
    val line = dsTextMetrics(density, 0.5f)
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The name row and the type and PP row split the card height 56 to 44.
        Box(Modifier.fillMaxWidth().weight(0.56f), contentAlignment = Alignment.Center) {
            // Unbounded height lets the name overflow its 56% slot instead of being clipped, and
            // the upward offset lifts it by one unit.
            FittedGbaText(
                view.name,
                textColor,
                badgeInk,
                dsTextMetrics(density, 0.75f),
                Modifier.wrapContentHeight(unbounded = true)
                    .offset(y = -stroke.moveCardTextDp(scale, 1f)),
                true
            )
            // Only the first verdict is shown; with an empty list no badge is drawn.
            view.vs.firstOrNull()?.let { derived ->
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .background(
                            verdictColor(derived.pct),
                            PixelRoundedShape(stroke.moveCardTextDp(scale, 1f))
                        )
                        .padding(horizontal = stroke.moveCardTextDp(scale, 1f)),
                    contentAlignment = Alignment.TopStart
                ) {
                    GbaText(derived.label, Color.White, Color.Transparent, line)
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().weight(0.44f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Box(
                Modifier
                    .background(typeColor, PixelRoundedShape(stroke.moveCardTextDp(scale, 1f)))
                    .drawBehind {
                        // The strip is one unit (scale pixels) tall across the full badge width,
                        // tinted 45% toward white as a top highlight; with scale 3 it is 3 px.
                        drawRect(
                            androidx.compose.ui.graphics.lerp(typeColor, Color.White, 0.45f),
                            Offset.Zero,
                            Size(size.width, scale)
                        )
                    }
                    .padding(horizontal = stroke.moveCardTextDp(scale, 2f)),
                contentAlignment = Alignment.TopStart
            ) {
                GbaText(typeLabel(view.type), Color.White, androidx.compose.ui.graphics.lerp(typeColor, Color.Black, 0.45f), line)
            }
            // Pushes the PP label to the right edge of the row.
            Spacer(Modifier.weight(1f))
            GbaText(tr("PP {0}", view.pp), badgeFill, verdictInk, line)
        }
    }
}


// Converts a count of screen pixels of the given size into Dp.
private fun Density.moveCardTextDp(scale: Float, units: Float): Dp = (units * scale).toDp()
