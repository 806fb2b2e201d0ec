package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

// Fills [color] behind the content, grown outwards on each side by LocalScrimBleed.
@Composable
fun Modifier.bleedingScrim(color: Color): Modifier {
    val bleed = LocalScrimBleed.current
    val layoutDirection = LocalLayoutDirection.current
    // Remembered on bleed, layout direction and colour, so the lambda is rebuilt only when one of
    // them changes.
    val drawScrim: DrawScope.() -> Unit = remember(bleed, layoutDirection, color) {
        {
            // Left and right come from the layout direction, so start and end bleed swap sides in
            // right-to-left layouts.
            val left = bleed.calculateLeftPadding(layoutDirection).toPx()
            val top = bleed.calculateTopPadding().toPx()
            val right = bleed.calculateRightPadding(layoutDirection).toPx()
            val bottom = bleed.calculateBottomPadding().toPx()
            // The rect starts at a negative offset and outgrows the bounds, e.g. a 4dp bleed on a
            // 100x50dp box draws 108x58dp from (-4, -4).
            drawRect(
                color = color,
                topLeft = Offset(-left, -top),
                size = Size(size.width + left + right, size.height + top + bottom),
            )
        }
    }
    return drawBehind(drawScrim)
}

@Composable
fun BackdropText(
    text: String,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
) {
    GbaText(
        text,
        OptionColors.onBackdrop,
        OptionColors.onBackdropShadow,
        m,
        modifier,
    )
}
