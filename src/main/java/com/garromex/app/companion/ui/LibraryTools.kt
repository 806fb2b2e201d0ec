/*
 * Builds the library screen's Compose UI: a grid of tool cards, the section nav (as a rail or a
 * strip) and a tool's header bar. Each item composable draws one of two styles, a modern one with
 * glyph tiles and round shapes, or a classic one with pixel art and layered boxes, chosen by
 * `modernView`. Every size scales with the text metrics' unit `u`, and short screens and compact
 * menu bars shrink padding and icons. Item focus comes from the item's own interaction source or
 * from a key-cursor flag the caller passes in, and either one lights the focus ring and the fill.
 * Tool cards register their focus requesters with the enclosing overlay, and each click records
 * the card on the overlay stack before the tool opens.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.garromex.app.companion.LibrarySection
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.CustomLook
import com.garromex.app.companion.ui.theme.MenuBarSize
import com.garromex.app.companion.ui.theme.gbaFocusRing

/** Icon edges, in text units: compact nav, full nav, short screens and tool cards. */
private const val COMPACT_ICON = 29
private const val NAV_ICON = 36
private const val SHORT_ICON = 16
private const val TOOL_ICON = 36
/**
 * Smallest width a tool card may get; it decides how many columns fit, not the final card width.
 */
private val TOOL_CARD_MIN = 300.dp
/**
 * Minimum width of a rail item when the menu bar is not compact; compact rails let items shrink to
 * their content.
 */
private val NAV_RAIL_ITEM = 76.dp

/**
 * The tools list: cards flow into as many columns as fit at [TOOL_CARD_MIN] each, and every
 * row is as tall as the tallest card. A first `subcompose` pass probes the card heights at the
 * slot width, the second places the real cards. The column count is reported through
 * [onSelect]; [selected] draws the cursor on that card (-1 for none).
 */
@Composable
fun ToolsPage(
    tools: List<LibraryTool>,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    selected: Int = -1,
    onSelect: (Int) -> Unit = {},
) {
    // One gap value serves both column and row spacing: 4 units on short screens, 8 otherwise.
    val gap = m.u * if (LocalShortScreen.current) 4 else 8
    SubcomposeLayout(
        modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(contentPadding),
    ) { constraints ->
        val gapPx = gap.roundToPx()
        val minPx = TOOL_CARD_MIN.roundToPx()
        // Column count is the largest n with n*min + (n-1)*gap <= maxWidth, rearranged as
        // (maxWidth+gap)/(min+gap); for example, 1300 px wide, 600 px minimum and a 16 px gap give
        // 1316/616 = 2. It is capped at the number of tools, so a short list leaves no empty
        // columns. The coerceAtLeast(1) keeps the cap at 1 or more, since coerceIn throws when its
        // maximum is below its minimum.
        val columns = ((constraints.maxWidth + gapPx) / (minPx + gapPx))
            .coerceIn(1, tools.size.coerceAtLeast(1))
        // Cards share the width left after the gaps; with 1300 px, 2 columns and a 16 px gap, each
        // card is (1300-16)/2 = 642 px. It clamps to 0 when the gaps alone exceed the width.
        val cardWidth = ((constraints.maxWidth - (columns - 1) * gapPx) / columns).coerceAtLeast(0)
        // Runs on every measure pass, not only when the count changes.
        onSelect(columns)
        // Probe cards are plain (not selected, not registered with the overlay) and get a fixed
        // width but unbounded height, so each reports its natural height.
        val probes = subcompose("probe") {
            tools.forEach { ToolCard(it, m, small) }
        }.map { it.measure(Constraints(minWidth = cardWidth, maxWidth = cardWidth)) }
        // The tallest probe sets one height for every card in the grid; with no tools it is 0.
        val rowHeight = probes.maxOfOrNull { it.height } ?: 0
        // Only these real cards carry the selection flag and register with the overlay. They are
        // forced to exactly cardWidth by rowHeight.
        val cards = subcompose("cards") {
            tools.forEachIndexed { index, tool ->
                ToolCard(tool, m, small, selected = index == selected, overlay = true)
            }
        }.map { it.measure(Constraints.fixed(cardWidth, rowHeight)) }
        // Ceiling division: 5 cards in 2 columns need 3 rows.
        val rows = (cards.size + columns - 1) / columns
        // Gaps fall only between rows, so 0 rows give 0 height, which is then raised to the
        // incoming minimum.
        val height = (rows * rowHeight + (rows - 1).coerceAtLeast(0) * gapPx)
            .coerceAtLeast(constraints.minHeight)
        // Cards fill row by row: with 2 columns, index 3 lands in column 1 of row 1.
        layout(constraints.maxWidth, height) {
            cards.forEachIndexed { index, card ->
                card.place((index % columns) * (cardWidth + gapPx), (index / columns) * (rowHeight + gapPx))
            }
        }
    }
}

/**
 * One tool card. [selected] is combined with the card's own focus state; [overlay] registers
 * the card's focus requester with the enclosing overlay.
 */
@Composable
private fun ToolCard(
    tool: LibraryTool,
    metrics: GbaTextMetrics,
    small: GbaTextMetrics,
    selected: Boolean = false,
    overlay: Boolean = false,
) {
    val u = metrics.u
    val interactionSource = remember { MutableInteractionSource() }
    // The caller's selected flag counts as focus, so the key cursor and real focus draw the same
    // ring and fill.
    val focused = interactionSource.collectIsFocusedAsState().value || selected
    val name = tr(tool.label)
    val shortScreen = LocalShortScreen.current
    val focusRequester = remember { FocusRequester() }
    // Registration runs during composition on each recomposition, and only when an overlay start
    // is provided and the card is an overlay card; the probe copies skip it.
    if (overlay) LocalOverlayStart.current?.register(focusRequester, false)
    // Read during composition so the click lambda below can use it.
    val overlayStack = LocalOverlayStack.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .gbaFocusRing(focused, PixelRoundedShape(3 * u))
            .drawBehind {
                // One unit in pixels; the layer thicknesses and corner radius are scaled by it.
                val px = u.toPx()
                val layers = OptionColors.titleLayers.inPx(px)
                // The fill switches to the selected colour whenever the card counts as focused;
                // the corner radius is 3 units.
                drawLayeredBox(layers, if (focused) OptionColors.rowSelected else OptionColors.titleFill, 3 * px)
                // Classic look: a thin accent bar in the tool's glyph colour inside the frame.
                if (!modernView) ModernGlyph.forTool(tool.id)?.let { glyph ->
                    val offset = OptionColors.titleLayers.sumOf { it.second } * px
                    // The bar is 2 units wide and runs from 2 units below the frame's inner top to
                    // 2 units above its inner bottom; with height 100, a 3 px frame and 1 px units
                    // it spans y 5 to 95.
                    drawRect(glyph.low, Offset(offset, offset + 2 * px), Size(2 * px, size.height - 2 * offset - 4 * px))
                }
            }
            .keyDrivenFocus()
            .soundClickable(interactionSource, null) {
                // Saves this card's requester on the overlay stack, when one exists, before the
                // tool opens.
                overlayStack?.lastClicked = focusRequester
                tool.open()
            }
            .semantics { contentDescription = name }
            .padding(if (shortScreen) 4 * u else 6 * u),
        verticalAlignment = Alignment.Top,
    ) {
        // Icon: a modern tile or the classic pixel art; tools without one show no icon.
        if (modernView) ModernGlyph.forTool(tool.id)?.let { glyph ->
            ModernTile(glyph, Modifier.size((if (shortScreen) SHORT_ICON else TOOL_ICON) * u))
            // The spacer sits inside the let, so a tool without a glyph gets neither icon nor gap.
            Spacer(Modifier.width((if (shortScreen) 4 else 6) * u))
        } else ToolIcons.of(tool.id)?.let { icon ->
            PixelArt(
                icon.bitmap,
                icon.palette,
                Modifier.size((if (shortScreen) SHORT_ICON else TOOL_ICON) * u),
            )
            Spacer(Modifier.width((if (shortScreen) 4 else 6) * u))
        }
        // The text column takes all width left after the icon and its spacer.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                GbaText(
                    name,
                    OptionColors.label,
                    OptionColors.labelShadow,
                    small,
                    bold = modernView,
                )
                // The badge appears only when the tool has a non-null newBadge.
                tool.newBadge?.let { badge ->
                    OptionBadge(badge, small, Modifier.padding(start = 4 * u), OptionColors.newBadge)
                }
            }
            Spacer(Modifier.height(2 * u))
            // Secondary description line, capped at two lines.
            GbaText(
                tr(tool.blurb),
                OptionColors.muted,
                OptionColors.mutedShadow,
                rememberGbaTextMetrics(0.85f),
                maxLines = 2,
            )
        }
    }
}

/**
 * The section nav: a vertical rail when [rail] is set, otherwise a horizontal strip. The
 * backdrop draws a divider and a soft shadow on the edge facing the content, chosen by [rail]
 * and [atEnd].
 */
@Composable
fun LibraryNav(
    open: LibrarySection,
    rail: Boolean,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    atEnd: Boolean,
    modifier: Modifier = Modifier,
    /** Top padding of the rail. */
    topInset: Dp = 0.dp,
    /** The section drawn with the key cursor, if any. */
    focused: LibrarySection? = null,
    /** Whether the TOOLS item carries the "new" dot. */
    toolsCelebrated: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    onPick: (LibrarySection) -> Unit,
) {
    KeepCaps {
        val u = m.u
        val menuBar = CustomLook.menuBarSize
        // Compact depends on both the configured menu-bar size and whether the screen is short.
        val compact = menuBar.compact(LocalShortScreen.current)
        // Items are built once and take a modifier, so the rail can give each a minimum width and
        // the strip an equal weight. One item is emitted per LibrarySection entry, in declaration
        // order.
        val items: @Composable (Modifier) -> Unit = { weighted ->
            LibrarySection.entries.forEach { entry ->
                NavItem(
                    entry,
                    entry == open,
                    m,
                    small,
                    toolsCelebrated && entry == LibrarySection.TOOLS,
                    weighted,
                    entry == focused,
                ) { onPick(entry) }
            }
        }
        // In the modern look the rule and shadow go on the edge that faces the content. When atEnd
        // is false the rail sits at the start, so its content lies to the right; the strip sits at
        // the bottom, so its content lies above.
        val backdrop = if (modernView) Modifier.drawBehind {
            drawRect(OptionColors.listFill)
            val divider = OptionColors.divider
            // The rule is 1 dp thick whatever the unit size.
            val px = 1.dp.toPx()
            if (rail && !atEnd) {
                // Rule and shadow on the rail's right edge.
                for (i in 1..4) drawRect(
                    Color(0x0C1B2A55),
                    Offset(size.width, 0f),
                    Size(i * 1.5f, size.height),
                )
                // Four overlapping translucent bands, 1.5 to 6 px wide, are drawn outside the
                // bounds, so the shadow is darkest next to the edge. The rule itself sits just
                // inside it.
                drawRect(divider, Offset(size.width - px, 0f), Size(px, size.height))
            } else if (rail) {
                // Rule and shadow on the rail's left edge.
                for (i in 1..4) drawRect(
                    Color(0x0C1B2A55),
                    Offset(-i * 1.5f, 0f),
                    Size(i * 1.5f, size.height),
                )
                // Mirror of the previous case: the bands extend left of x=0 and the rule hugs the
                // left edge.
                drawRect(divider, Offset.Zero, Size(px, size.height))
            } else if (!atEnd) {
                // Rule and shadow on the strip's top edge.
                for (i in 1..4) drawRect(
                    Color(0x0C1B2A55),
                    Offset(0f, -i * 1.5f),
                    Size(size.width, i * 1.5f),
                )
                // The bands extend above y=0 and the rule spans the top edge.
                drawRect(divider, Offset.Zero, Size(size.width, px))
            } else {
                // Rule and shadow on the strip's bottom edge.
                for (i in 1..4) drawRect(
                    Color(0x0C1B2A55),
                    Offset(0f, size.height),
                    Size(size.width, i * 1.5f),
                )
                // The bands hang below the strip and the rule hugs its bottom edge.
                drawRect(divider, Offset(0f, size.height - px), Size(size.width, px))
            }
        } else Modifier.drawBehind {
            // The classic backdrop is a square-cornered layered box with no edge rule.
            drawLayeredBox(
                OptionColors.listLayers.inPx(u.toPx()),
                OptionColors.listFill,
                0f,
            )
        }
        // The rail is as wide as its widest item. Padding is larger on the side facing the content
        // (10 units, or 6 when compact) than on the outer side (5, or 3).
        if (rail) Column(
            modifier
                .fillMaxHeight()
                .width(IntrinsicSize.Max)
                .then(backdrop)
                .padding(contentPadding)
                .padding(
                    start = if (atEnd) (if (compact) 6 else 10) * u else (if (compact) 3 else 5) * u,
                    top = topInset,
                    end = if (atEnd) (if (compact) 3 else 5) * u else (if (compact) 6 else 10) * u,
                    bottom = 5 * u,
                ),
            verticalArrangement = Arrangement.spacedBy(u * (if (compact) 3 else 4)),
        ) {
            // fillMaxWidth after the minimum makes every item as wide as the rail, so selection
            // fills line up.
            items(Modifier.widthIn(min = if (compact) 0.dp else NAV_RAIL_ITEM).fillMaxWidth())
        }
        else Row(
            modifier
                .fillMaxWidth()
                .then(if (!atEnd) Modifier.clearsBackgroundTasks() else Modifier)
                .then(backdrop)
                .padding(contentPadding)
                .padding(
                    start = 5 * u,
                    top = if (atEnd) (if (compact) 3 else 5) * u else (if (compact) 6 else 10) * u,
                    end = 5 * u,
                    bottom = if (atEnd) (if (compact) 6 else 10) * u else (if (compact) 3 else 5) * u,
                ),
            horizontalArrangement = Arrangement.spacedBy(u * 4),
        ) {
            // Strip items split the width equally.
            items(Modifier.weight(1f))
        }
    }
}

/** One nav item: icon over label with a selection fill, plus an optional "new" dot at the
 *  upper right. The modern look delegates to [ModernNavItem]. */
@Composable
private fun NavItem(
    entry: LibrarySection,
    selected: Boolean,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    toolsCelebrated: Boolean,
    modifier: Modifier,
    highlighted: Boolean = false,
    onClick: () -> Unit,
) {
    val u = m.u
    val interactionSource = remember { MutableInteractionSource() }
    // The caller's highlight counts as focus, as with tool cards.
    val focused = interactionSource.collectIsFocusedAsState().value || highlighted
    val name = tr(entry.label)
    // The modern path reuses the focus state, interaction source and label computed above, and the
    // return skips the classic drawing.
    if (modernView) {
        ModernNavItem(entry, selected, m, small, toolsCelebrated, modifier, focused, interactionSource, name, onClick)
        return
    }
    val compact = CustomLook.menuBarSize.compact(LocalShortScreen.current)
    Box(
        modifier
            .gbaFocusRing(focused, PixelRoundedShape(3 * u))
            .drawBehind {
                // Selected items are filled in the layered row-selected style when compact and in
                // a pixel round rect otherwise; unselected items draw no fill.
                if (selected) if (compact) {
                    val layers = OptionColors.titleLayers.inPx(u.toPx())
                    drawLayeredBox(layers, OptionColors.rowSelected, 3 * u.toPx())
                } else drawPixelRoundRect(OptionColors.titleFill, Offset.Zero, size, 3 * u.toPx(), u.toPx())
            }
            .keyDrivenFocus()
            .soundClickable(interactionSource, null, onClick = onClick)
            .semantics { contentDescription = name }
            .padding(
                horizontal = (if (compact && !LocalShortScreen.current) 4 else 3) * u,
                vertical = (if (LocalShortScreen.current) 4 else 5) * u,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // This when is exhaustive over LibrarySection, so a new entry needs a branch here and
            // in ModernNavItem before the code compiles.
            val icon = when (entry) {
                LibrarySection.GAMES -> ToolIcons.games
                LibrarySection.TOOLS -> ToolIcons.toolbox
                LibrarySection.SETTINGS -> ToolIcons.settings
            }
            // Short screens get the smallest icon; compact bars drop the label.
            val iconSize = if (LocalShortScreen.current) SHORT_ICON else if (compact) COMPACT_ICON else NAV_ICON
            PixelArt(icon.bitmap, icon.palette, Modifier.size(iconSize * u))
            if (!compact) {
                Spacer(Modifier.height(3 * u))
                GbaText(
                    name,
                    if (selected) OptionColors.value else OptionColors.label,
                    if (selected) OptionColors.valueShadow else OptionColors.labelShadow,
                    small,
                    bold = gameBoldLabels(),
                )
            }
        }
        // A 4- or 5-unit square whose corner radius is half its width, drawn as a pixel-rounded
        // dot.
        if (toolsCelebrated) Box(
            Modifier.align(Alignment.TopEnd).size((if (compact) 4 else 5) * u)
                .drawBehind {
                    drawPixelRoundRect(OptionColors.newBadge, Offset.Zero, size, size.width / 2, u.toPx())
                },
        )
    }
}

/** The modern nav item: a glyph on a pill that fills when selected, the label below unless the
 *  menu bar is compact, and a round "new" dot at the upper right. */
@Composable
private fun ModernNavItem(
    entry: LibrarySection,
    selected: Boolean,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    toolsCelebrated: Boolean,
    modifier: Modifier,
    focused: Boolean,
    interactionSource: MutableInteractionSource,
    name: String,
    onClick: () -> Unit,
) {
    val u = m.u
    val accent = OptionColors.value
    // Unlike the classic item, this checks only the configured size, so a short screen alone does
    // not hide the label.
    val compact = CustomLook.menuBarSize == MenuBarSize.COMPACT
    Box(
        modifier
            .gbaFocusRing(focused, RoundedCornerShape(6 * u))
            .keyDrivenFocus()
            .soundClickable(interactionSource, null, onClick = onClick)
            .semantics { contentDescription = name }
            .padding(horizontal = (if (compact) 1 else 3) * u, vertical = 4 * u),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val glyph = when (entry) {
                LibrarySection.GAMES -> ModernGlyph.GAMES
                LibrarySection.TOOLS -> ModernGlyph.TOOLS
                LibrarySection.SETTINGS -> ModernGlyph.SETTINGS
            }
            // Pill and glyph scale from the 36-unit nav icon: at 2 dp per unit the tile is 72 dp,
            // the pill 108 by 68.4 dp (79.2 wide when compact), and the glyph about 49 dp.
            val tile = NAV_ICON * u
            Box(
                Modifier
                    .size(tile * (if (compact) 1.1f else 1.5f), tile * 0.95f)
                    .drawBehind {
                        // A corner radius of half the height gives the pill fully round ends;
                        // unselected items draw nothing.
                        if (selected) drawRoundRect(
                            OptionColors.rowSelected,
                            cornerRadius = CornerRadius(size.height / 2f),
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                ModernIcon(glyph, if (selected) accent else OptionColors.muted, Modifier.size(tile * 0.68f))
            }
            if (!compact) {
                Spacer(Modifier.height(3 * u))
                // The modern label has a transparent shadow and is always bold.
                GbaText(
                    name,
                    if (selected) accent else OptionColors.muted,
                    Color.Transparent,
                    small,
                    bold = true,
                )
            }
        }
        // The modern dot is a plain circle, 5 units in both modes.
        if (toolsCelebrated) Box(
            Modifier.align(Alignment.TopEnd).size(u * 5)
                .drawBehind { drawCircle(OptionColors.newBadge) },
        )
    }
}

/**
 * A tool's header bar: the title with the tool's icon, an optional back action and optional
 * detail text at the end. The bar bleeds [bleed] past the left, right and top edges and
 * leaves a small gap below.
 */
@Composable
fun ToolHeader(
    title: String,
    toolId: String?,
    m: GbaTextMetrics,
    detail: String? = null,
    onBack: (() -> Unit)? = null,
    bleed: Dp = 16.dp,
) {
    KeepCaps {
        // The title uses metrics scaled by 1.5, and the icon size follows their line height.
        val big = rememberGbaTextMetrics(1.5f)
        val gapBelow = m.u * 4
        // With no toolId the bar gets no icon slot. A toolId that has no glyph or icon still
        // yields a slot, but it emits nothing.
        val icon: (@Composable () -> Unit)? = toolId?.let { id ->
            @Composable {
                // The icon is 15% taller than one title line.
                val iconSize = big.lineHeight * 1.15f
                if (modernView) ModernGlyph.forTool(id)?.let { glyph ->
                    ModernTile(glyph, Modifier.size(iconSize))
                } else ToolIcons.of(id)?.let { toolIcon ->
                    PixelArt(toolIcon.bitmap, toolIcon.palette, Modifier.size(iconSize))
                }
            }
        }
        // The bar is measured 2×bleed wider than the slot and placed at (-bleed, -bleed). The
        // reported height drops one bleed and adds the gap below. For example, 400 px of width, a
        // 16 px bleed, a 60 px bar and an 8 px gap give a 432 px bar in a 400 by 52 slot that ends
        // 8 px above the slot's bottom.
        LibraryHeaderBar(
            title,
            big,
            Modifier.layout { measurable, constraints ->
                val bleedPx = bleed.roundToPx()
                val width = constraints.maxWidth + bleedPx * 2
                val placeable = measurable.measure(constraints.copy(minWidth = width, maxWidth = width))
                layout(
                    constraints.maxWidth,
                    (placeable.height - bleedPx + gapBelow.roundToPx()).coerceAtLeast(0),
                ) {
                    placeable.place(-bleedPx, -bleedPx)
                }
            },
            onBack,
            false,
            icon,
        ) {
            // Detail text appears only when provided and is limited to one line.
            if (detail != null) GbaText(
                detail,
                OptionColors.headerText,
                OptionColors.headerShadow,
                m,
                maxLines = 1,
            )
        }
    }
}
