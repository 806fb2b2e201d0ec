package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.data.BoxView
import com.garromex.app.companion.ui.theme.gbaFocusRing
import kotlin.math.floor

@Composable
private fun BoxWindow(
    paper: BoxWallpapers.Paper,
    view: BoxView,
    pr: Dp,
    night: Boolean,
    metrics: GbaTextMetrics,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind { boxFrameAndHeader(paper, pr.toPx(), night) },
        contentAlignment = Alignment.Center,
    ) {
        GbaText(
            view.name,
            color = PcColors.ink(0xFFFFFFFF, night),
            shadow = PcColors.inkShadow(0xFF393939, night),
            metrics = metrics,
        )
    }
}

/** A flush icon button: the [glyph] content is centered, with a pixel-stepped rounded focus
 *  ring and no background. */
@Composable
private fun HeaderButton(
    metrics: GbaTextMetrics,
    description: String,
    modifier: Modifier,
    onClick: () -> Unit,
    glyph: @Composable () -> Unit,
) {
    // This one source feeds both the focus ring and the clickable, so the ring follows the
    // clickable's own focus.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()

    val buttonModifier = modifier
        // Rounded focus ring with a corner of 2u.
        .gbaFocusRing(focused, PixelRoundedShape(metrics.u * 2))
        .semantics { contentDescription = description }
        .soundClickable(interactionSource = interaction, indication = null, onClick = onClick)
    Box(
        buttonModifier,
        contentAlignment = Alignment.Center,
    ) {
        glyph()
    }
}

@Composable
private fun ScrollArrow(ascending: Boolean, pr: Dp, night: Boolean) {
    // Reversing each row mirrors the art horizontally, giving the opposite arrow.
    val rows = if (ascending) ARROW else ARROW.map { it.reversed() }
    PixelArt(
        rows = rows,
        palette = mapOf(
            'L' to PcColors.shade(0xFF9494AC, night),
            'F' to PcColors.shade(0xFF73737B, night),
            'D' to PcColors.shade(0xFF52525A, night),
        ),
        modifier = Modifier.size(
            width = pr * 2 * rows[0].length,
            height = pr * 2 * rows.size,
        ),
    )
}

private fun DrawScope.boxFrameAndHeader(paper: BoxWallpapers.Paper, pr: Float, night: Boolean) {
    val frame = 2f * pr
    drawBevel(0f, frame, BoxWallpapers.shade(paper.frameLight, night), BoxWallpapers.shade(paper.frameDark, night))
    drawRect(BoxWallpapers.shade(0xFFFFFFFF, night), Offset(frame, frame), Size(size.width - 2 * frame, size.height - 2 * frame))
    // The header sits one pr inside the 2-pr frame, leaving a white margin around it.
    val header = frame + pr
    val headerHeight = size.height - 2 * header
    paper.header.forEachIndexed { index, argb ->
        val top = header + floor(index * headerHeight / paper.header.size / pr) * pr
        val bottom = if (index == paper.header.lastIndex) header + headerHeight
                     else header + floor((index + 1) * headerHeight / paper.header.size / pr) * pr
        drawRect(BoxWallpapers.shade(argb, night), Offset(header, top), Size(size.width - 2 * header, bottom - top))
    }
}

private fun DrawScope.drawBevel(
    inset: Float,
    width: Float,
    light: Long,
    dark: Long,
    topLeft: Long = light,
    bottomRight: Long = dark,
) {
    val innerWidth = size.width - 2 * inset
    val innerHeight = size.height - 2 * inset
    drawRect(light, Offset(inset, inset), Size(innerWidth, width))
    drawRect(topLeft, Offset(inset, inset), Size(width, innerHeight))
    // Strips are painted in order top, left, right, bottom, so later strips cover the corners. The
    // top-right corner takes dark, and the bottom-left and bottom-right corners take bottomRight.
    drawRect(dark, Offset(inset + innerWidth - width, inset), Size(width, innerHeight))
    drawRect(bottomRight, Offset(inset, inset + innerHeight - width), Size(innerWidth, width))
}
