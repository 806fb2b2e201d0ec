package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.ui.theme.CellColors
import kotlin.math.floor
import kotlin.math.round

// Border width of a cell, in u (floored to whole device pixels, at least 1px).
const val CELL_LINE = 1.5f

// Row height caps, in u.
const val MOVE_ROW_MAX = 50
const val SUGGESTION_ROW_MAX = 66

@Composable
fun StylePill(
    text: String,
    small: GbaTextMetrics,
    modifier: Modifier = Modifier,
    fill: Color? = null,
    shadow: Color? = null,
) {
    val style = OptionColors.style
    val u = small.u
    // The fill falls back from the explicit fill, to the tinted style section fill, to the value
    // color.
    Box(
        modifier
            .background(
                fill ?: style?.let { OptionColors.tint(it.sectionFill) }
                    ?: OptionColors.value, NotchedShape(u),
            )
            .padding(horizontal = u * 4, vertical = u),
        contentAlignment = Alignment.Center,
    ) {
        GbaText(
            text, style?.sectionText ?: Color.White,
            shadow ?: style?.sectionShadow ?: OptionColors.valueShadow,
            small, maxLines = 1,
        )
    }
}

// Solid-fill pixel cell with a border of floor(CELL_LINE * px) device pixels
// (at least 1). Corner radius is in u. Sides whose flag is off are pushed out
// past the bounds by radius + border and clipped away, so the cell runs
// straight through that edge; an absent top or left edge still gets a plain
// border line.
fun Modifier.cell(
    fill: Color,
    line: Color,
    u: Dp,
    top: Boolean,
    bottom: Boolean,
    left: Boolean = true,
    right: Boolean = true,
    radius: Int = 3,
): Modifier = drawBehind {
    val px = u.toPx()
    // At least one device pixel so the border never vanishes. For example, u = 2px gives
    // floor(3.0) = 3px, and u = 1px gives floor(1.5) = 1px.
    val border = floor(CELL_LINE * px).coerceAtLeast(1f)
    val r = radius * px
    // Sides that are switched off start past the bounds by radius + border, so their rounded
    // corners and border fall outside the clip below.
    val l = if (left) 0f else -r - border
    val ri = if (right) size.width else size.width + r + border
    val t = if (top) 0f else -r - border
    val bo = if (bottom) size.height else size.height + r + border
    // Intersect with the cell's own bounds so the pushed-out corners are never drawn.
    clipRect(0f, 0f, size.width, size.height, ClipOp.Intersect) {
        drawPixelRoundRect(line, Offset(l, t), Size(ri - l, bo - t), r, px)
        // The fill sits one border width in from every side, so the size shrinks by two borders.
        val inset = 2 * border
        drawPixelRoundRect(fill, Offset(l + border, t + border),
            Size(ri - l - inset, bo - t - inset), (r - border).coerceAtLeast(0f), px)
        // Only a missing top or left edge gets a plain line; a missing bottom or right edge runs
        // open.
        if (!top) drawRect(line, Offset.Zero, Size(size.width, border))
        if (!left) drawRect(line, Offset.Zero, Size(border, size.height))
    }
}

// Full-width header cell: single-line title with an optional trailing slot.
@Composable
fun HeadCell(
    text: String, c: CellColors, small: GbaTextMetrics, m: Modifier = Modifier,
    top: Boolean = true, bottom: Boolean = false,
    fill: Color = c.head, shadow: Color = c.headShadow,
    content: (@Composable RowScope.() -> Unit)? = null,
    ink: Color = c.headText,
) {
    val u = small.u
    Row(
        m.fillMaxWidth()
            .cell(fill, c.line, u, top, bottom)
            .padding(horizontal = u * 5, vertical = u * 2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the title take the spare width while the trailing slot keeps its own
        // size.
        GbaText(text, ink, shadow, small, Modifier.weight(1f), maxLines = 1)
        content?.invoke(this)
    }
}

// Row that takes spare height without forcing it, capped at max u.
fun ColumnScope.cappedRow(u: Dp, max: Int = 50): Modifier =
    Modifier.weight(1f, fill = false).heightIn(max = u * max).fillMaxHeight()

// Column with a HeadCell title. Without cell colors the content is shown
// headerless; with a bounded height the header is dropped when less than
// minBodyHeight would remain for the body.
@Composable
fun HeadedBlock(
    title: String, small: GbaTextMetrics, modifier: Modifier, minBodyHeight: Dp,
    cells: CellColors? = OptionColors.cells,
    content: @Composable ColumnScope.(headed: Boolean) -> Unit,
) {
    if (cells == null) {
        Column(modifier = modifier) { content(false) }
        return
    }
    BoxWithConstraints(modifier) {
        // This matches HeadCell's 2u top and bottom padding around one text line.
        val headerH = small.lineHeight + small.u * 4
        // The header is only dropped under a bounded height. For example, maxHeight 100, headerH
        // 30 and minBodyHeight 80 leave 70, so there is no header.
        val headed = !(constraints.hasBoundedHeight && maxHeight - headerH < minBodyHeight)
        Column(
            modifier = Modifier.fillMaxWidth().then(
                // Only fill the height when the parent bounds it.
                if (constraints.hasBoundedHeight) Modifier.fillMaxHeight() else Modifier
            ),
        ) {
            if (headed) HeadCell(title, cells, small)
            content(headed)
        }
    }
}

// Body cell under a HeadCell; unchanged when not headed or without cell colors.
fun Modifier.headedBody(headed: Boolean, u: Dp): Modifier {
    val c = OptionColors.cells ?: return this
    if (!headed) return this
    return this
        .cell(c.a, c.line, u, top = false, bottom = true)
        .padding(horizontal = u * 4, vertical = u * 3)
}

// Panel title bar. It is measured wider by the window's side inset on each
// side and shifted up by its top inset, so the fill covers the window edge;
// the reported height drops the top inset and adds 3u below.
@Composable
fun PanelHeader(text: String, m: GbaTextMetrics, modifier: Modifier = Modifier) {
    KeepCaps {
        val u = m.u
        val s = OptionColors.style
        val hFill = s?.let { OptionColors.tint(it.sectionFill) } ?: OptionColors.headerFill
        val hText = s?.sectionText ?: OptionColors.headerText
        val hShadow = s?.sectionShadow ?: OptionColors.headerShadow
        val wi = localWindowInset.current
        val bleed = u * 3
        val headerModifier = modifier
            .layout { measurable, c ->
                val side = round(wi?.side ?: 0f).toInt()
                val t = round(wi?.top ?: 0f).toInt()
                // The header is measured two side insets wider than the parent allows. For
                // example, maxWidth 300 with side 8 measures 316, placed at x = -8.
                val p = measurable.measure(c.copy(minWidth = c.maxWidth + 2 * side, maxWidth = c.maxWidth + 2 * side))
                // The top inset is dropped and 3u of bleed is added. For example, height 40, t 10,
                // bleed 6 reports 36, and it never goes below 0.
                layout(c.maxWidth, (p.height - t + bleed.roundToPx()).coerceAtLeast(0)) { p.place(-side, -t) }
            }
            .drawBehind {
                // Without a window inset the corner radius is one u.
                val rOf = (wi?.radius ?: u.toPx())
                drawPixelCornersRect(hFill, rOf, rOf, 0f, 0f)
            }
            .padding(horizontal = u * 6, vertical = u * 2)
        Box(headerModifier, contentAlignment = Alignment.TopStart) {
            GbaText(text, hText, hShadow, m, maxLines = 1)
        }
    }
}
