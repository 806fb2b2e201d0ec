package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.unit.times
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.gbaFocusRing
import kotlin.math.floor
import kotlin.math.min

private const val MAX_COLUMNS = 4 // widest the grid reaches
private const val TILE_LIGHTEN = 0.9f // how far the idle fill blends toward the title fill
private const val TILE_GAP = 6 // gap between tiles and around the grid, in units
private const val TILE_MIN = 64 // narrowest a tile column gets, in units

/** The tabs as a grid of icon tiles. As many columns as fit the pane's width (up to [MAX_COLUMNS]),
 *  rows scroll. Below the grid a note and the TAB BAR button, which calls [onConfigure]. */
@Composable
fun MoreScreen(
    tabs: List<String>,
    onOpen: (String) -> Unit,
    onConfigure: () -> Unit,
    modifier: Modifier = Modifier,
    /** true = the tile is drawn at full strength and is clickable; otherwise it is dimmed and disabled. */
    isOnBar: (String) -> Boolean = { true },
) {
    val s = rememberGbaTextMetrics()
    val noteMetrics = rememberGbaTextMetrics(1f)
    Column(modifier.fillMaxSize()) {
        OptionListWindow(s, Modifier.fillMaxWidth().weight(1f)) {
            val gap = s.u * TILE_GAP
            // The grid below takes whatever height the separator and note row leave, so those stay
            // in view while the grid scrolls.
            Column(Modifier.fillMaxSize().padding(gap)) {
                // Columns follow the box's width alone; the tiles are square.
                BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                    // Whole columns of at least TILE_MIN units, with a gap between each.
                    val slotDp = s.u * TILE_MIN + gap
                    // Whole columns: n of them need n·TILE_MIN units plus (n−1) gaps, so n·slot ≤
                    // width + gap. For example, with u = 2 dp, the gap is 12 and a slot 140, so a
                    // 400 dp pane gives 412/140 = 2.9, which makes 2 columns. On a pane narrower
                    // than one slot, the clamp still gives 1 column.
                    val cols = (((maxWidth + gap) / slotDp).toInt()).coerceIn(1, MAX_COLUMNS)
                    // Tiles stretch to share the leftover width, so they are at least TILE_MIN
                    // units wide unless one column is forced onto a narrower pane. In the example
                    // above they are (400 − 12)/2 = 194 dp.
                    val tile = (maxWidth - gap * (cols - 1)) / cols
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(gap),
                    ) {
                        // The last row is short when the tab count doesn't divide evenly, and its
                        // tiles sit at the left. An empty list draws no rows, so no tile takes
                        // start focus.
                        tabs.chunked(cols).forEachIndexed { rowIndex, row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                                row.forEachIndexed { col, t ->
                                    AppTile(
                                        id = t, m = s, onBar = isOnBar(t),
                                        modifier = Modifier.size(tile).focusStart(rowIndex == 0 && col == 0),
                                    ) { onOpen(t) }
                                }
                            }
                        }
                    }
                }
                Separator(s, Modifier.padding(vertical = gap))
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(gap),
                ) {
                    // Weighting the note keeps the button at its natural width and lets the note
                    // wrap to four lines beside it.
                    GbaText(
                        tr("Tabs that aren't on the tab bar are here. Pick the bar's tabs in TAB BAR."),
                        OptionColors.label, OptionColors.labelShadow, noteMetrics, maxLines = 4,
                        modifier = Modifier.weight(1f),
                    )
                    OptionButton(
                        tk("TAB BAR"), s, iconLayers = PixelIcons.gear, onClick = onConfigure,
                        modifier = Modifier.testTag("more-tab-bar"),
                    )
                }
            }
        }
    }
}

/** One tab as a tile: its icon centred as large as fits, with its name beneath when [showLabel].
 *  The caller owns the size. A tile with [onBar] false is dimmed and disabled. The test tag is
 *  "[prefix]-[id]"; activating reports through [onClick]. */
@Composable
fun AppTile(
    id: String,
    m: GbaTextMetrics,
    onBar: Boolean,
    modifier: Modifier = Modifier,
    showLabel: Boolean = true,
    prefix: String = "more",
    onClick: () -> Unit,
) {
    val unit = m.u
    // The focus ring and the clickable share this source, so the focus read here is the
    // clickable's focus. It is remembered so it survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val label = companionTabLabel(id)
    val shape = PixelRoundedShape(3 * unit)
    // Modifier order matters here. Alpha comes first, so the dimming covers the ring, fill and
    // content. Padding comes last, so the fill spans the whole tile while the content's
    // constraints exclude the 4-unit inset.
    BoxWithConstraints(
        modifier
            .alpha(if (onBar) 1f else 0.4f)
            .gbaFocusRing(focused, shape)
            .drawBehind {
                val u = unit.toPx()
                // Focused tiles take the selected fill; the rest blend the idle fill toward the title fill.
                val face = if (focused) OptionColors.tabSelectedFill
                    else lerp(OptionColors.tabIdleFill, OptionColors.titleFill, TILE_LIGHTEN)
                // The 3·u radius matches the 3-unit shape the focus ring follows.
                drawLayeredBox(OptionColors.chipLayers.inPx(u), face, 3 * u)
            }
            .soundClickable(interaction, null, onBar, onClick)
            .semantics { contentDescription = label }
            .testTag("$prefix-$id")
            .padding(4 * unit),
        contentAlignment = Alignment.Center,
    ) {
        // The icon's room excludes the label's line plus the gap above it.
        val density = LocalDensity.current
        val bw = with(density) { maxWidth.toPx() }
        val bh = with(density) { maxHeight.toPx() }
        val labelBand = if (showLabel) {
            with(density) { m.lineHeight.toPx() + (4 * unit).toPx() }
        } else 0f
        // If the label band is taller than the box, this goes negative and the icon still gets one
        // 16 px step. For example, an avail of 100 px with 3 units = 12 px gives min(6, 12) = 6
        // steps, or 96 px.
        val avail = min(bw, bh - labelBand)
        // The icon is drawn in whole steps of 16 px: as many as fit, no more than 3 units' px worth,
        // and at least one.
        val iconPx = min(floor(avail / 16f), floor(with(density) { (3 * unit).toPx() })).coerceAtLeast(1f) * 16f
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // The modern look draws vector glyphs (the "home" tiles in colour); the classic look
            // keeps the pixel bitmap.
            if (modernView) {
                // A tab with no glyph shows only its label.
                ModernGlyph.forTab(id)?.let {
                    // The prefix picks the look as well as the test tag: only "home" tiles get the
                    // colour icon.
                    if (prefix == "home") {
                        ModernColorIcon(it, Modifier.size(with(density) { iconPx.toDp() }))
                    } else {
                        ModernTile(it, Modifier.size(with(density) { iconPx.toDp() }))
                    }
                }
            } else TabIcons.forTab(id)?.let {
                PixelArt(it.bitmap, it.palette, Modifier.size(with(density) { iconPx.toDp() }))
            }
            if (showLabel) {
                Spacer(Modifier.height(4 * unit))
                // Bold under the game's bold labels, and always in the modern look.
                val bold = gameBoldLabels() || modernView
                // One line, narrowed to fit the tile.
                GbaText(
                    label, OptionColors.label, OptionColors.labelShadow, m,
                    Modifier.narrowToFit(m), maxLines = 1, bold = bold,
                )
            }
        }
    }
}
