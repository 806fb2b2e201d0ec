package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.bagHasCounts

private fun sortIconTriangle(
    centerX: Float,
    scale: Float,
    inset: Float,
    left: Float,
    pointsUp: Boolean,
): Path {
    // y values are in scale units offset by left: an up triangle has its apex at 2 and base at 7,
    // a down one its base at 10 and apex at 15. With scale 2 and left 0, up gives base y 14, apex
    // y 4, base 8 wide.
    val apexUnit = if (pointsUp) 2f else 15f
    val baseUnit = if (pointsUp) 7f else 10f
    val halfBase = 4f * scale
    val baseY = baseUnit * scale + left
    return Path().apply {
        moveTo(centerX - halfBase + inset, baseY)
        lineTo(centerX + halfBase + inset, baseY)
        lineTo(centerX + inset, apexUnit * scale + left)
        close()
    }
}

@Composable
private fun ItemRow(
    view: ItemView,
    palette: BagPalette,
    metrics: GbaTextMetrics,
    selected: Boolean,
    favorite: Boolean,
    hasAction: Boolean = false,
    onFocus: () -> Unit = {},
    highlighted: Boolean = false,
    onClick: () -> Unit,
) {
    val unit = metrics.u
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // The effect restarts only when focus changes, but still calls the newest onFocus passed in.
    val latestOnFocus = rememberUpdatedState(onFocus)
    LaunchedEffect(focused) {
        if (focused) latestOnFocus.value()
    }
    // Keyed on unit and palette, the only inputs the drawing reads, so the lambda is rebuilt only
    // when they change.
    val separator = remember(unit, palette) {
        // Divider from past the cursor column to the row's end, with an optional
        // shadow line drawn one unit below it.
        val separatorDraw: DrawScope.() -> Unit = separator@{
            // Without a divider color nothing is drawn, not even the shadow.
            val divider = palette.divider ?: return@separator
            val px = unit.toPx()
            val dividerThickness = palette.dividerWidth * px
            val shadowThickness = if (palette.dividerShadow != null) px else 0f
            // Placed so the divider stroke and the optional one-unit shadow both end at the row's
            // bottom edge. With px 3, dividerWidth 1 and a shadow, dividerY = height − 4.5 and
            // shadowY = height − 1.5.
            val dividerY = size.height - dividerThickness / 2 - shadowThickness
            val dash = palette.dividerDash
            val stroke = if (dash != null) {
                // Dash on and off lengths are in units, and the shadow shares the divider's
                // pattern.
                PathEffect.dashPathEffect(floatArrayOf(dash.first * px, dash.second * px))
            } else {
                null
            }
            palette.dividerShadow?.let { shadow ->
                val shadowY = dividerY + (dividerThickness + px) / 2
                drawLine(
                    shadow,
                    Offset(8 * px, shadowY),
                    Offset(size.width, shadowY),
                    strokeWidth = px,
                    pathEffect = stroke,
                )
            }
            drawLine(
                divider,
                Offset(8 * px, dividerY),
                Offset(size.width, dividerY),
                strokeWidth = dividerThickness,
                pathEffect = stroke,
            )
        }
        separatorDraw
    }
    Row(
        modifier = Modifier
            .focusStart(selected || highlighted)
            .fillMaxWidth()
            .height(metrics.rowHeight)
            .drawBehind(separator)
            .soundClickable(interaction, null, onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cursor column is always 8 units wide, so names line up whether or not the row is
        // selected.
        Box(Modifier.width(8 * unit), contentAlignment = Alignment.TopStart) {
            if (selected) BagCursor(palette, metrics)
        }
        val iconSize = with(LocalDensity.current) { metrics.fontPixel.toDp() }
        if (favorite) {
            ShadowedPixelIcon(
                PixelIcons.star,
                OptionColors.favorite,
                palette.textShadow,
                metrics,
                Modifier.padding(end = 4 * unit),
                iconSize,
            )
        }
        GbaText(view.name, palette.text, palette.textShadow, metrics, Modifier.weight(1f))
        if (hasAction) {
            ShadowedPixelIcon(
                PixelIcons.itemAction,
                palette.text,
                palette.textShadow,
                metrics,
                Modifier.padding(end = 4 * unit),
                iconSize,
            )
        }
        if (bagHasCounts) {
            GbaText(
                "× ${view.quantity}",
                palette.text,
                palette.textShadow,
                metrics,
                Modifier.padding(end = 4 * unit),
            )
        }
    }
}
