/*
 * Draws a scrollable row of tab-like pills, one per library view, and lets the user pick one and,
 * optionally, reorder them by long-press dragging. QuickViewPills owns the shared state: the
 * scroll position, the measured viewport width, a map of each pill's horizontal range filled in by
 * that pill's onPlaced, and a working copy of the order. The range map feeds both the effect that
 * scrolls the selected pill into view and the drag handler that swaps neighbours. The caller only
 * receives a new order when a drag ends. Each pill is drawn by QuickViewPill, which either hands
 * off to ModernQuickViewPill or paints the pixel skin through drawPillBackground, and both take
 * their text from quickViewLabel.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.ui.unit.times
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.garromex.app.companion.data.LibraryView
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.gbaFocusRing
import kotlin.math.ceil

/**
 * A horizontally scrolling row of library-view pills (All / Recent / Favorites / Hacks /
 * Randomized). The selected pill is scrolled into view; when [onViewsChanged] is set the
 * pills can be reordered by long-press dragging.
 *
 * @param views the pills to show, in order.
 * @param counts per-view counts shown next to the label.
 * @param onPick called with the tapped view.
 * @param values padding around the row's content.
 * @param requester attached to the selected pill, if given.
 * @param hasFocus whether the selected pill should draw the focus outline.
 * @param onViewsChanged receives the new order after a drag; `null` disables dragging.
 */
@Composable
fun QuickViewPills(
    views: List<LibraryView>,
    selected: LibraryView,
    counts: Map<LibraryView, Int>,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onPick: (LibraryView) -> Unit,
    modifier: Modifier = Modifier,
    values: PaddingValues = PaddingValues(),
    requester: FocusRequester? = null,
    hasFocus: Boolean = false,
    onViewsChanged: ((List<LibraryView>) -> Unit)? = null,
) = KeepCaps {
    // Shared by horizontalScroll on the row and by the effect below, which reads its current value
    // and animates it.
    val scrollState = rememberScrollState()
    // Set by onSizeChanged, which sits before horizontalScroll in the chain, so it holds the
    // visible width rather than the full content width. It stays 0 until the first measure.
    val viewportWidth = remember { mutableIntStateOf(0) }
    // Pill X ranges relative to the row, recorded by each pill's onPlaced.
    val rowRanges = remember { mutableStateMapOf<LibraryView, IntRange>() }
    val density = LocalDensity.current
    // Margin kept between the selected pill and the viewport edge when scrolling to it.
    val lift = with(density) { (m.u * 4).roundToPx() }
    // The row's left padding, resolved as if the layout were left-to-right. It is added to every
    // recorded range so that ranges and scroll offsets use the same origin.
    val bottomLift = with(density) { values.calculateLeftPadding(LayoutDirection.Ltr).roundToPx() }
    // The row's ranges don't include its start padding; add it back so they match the
    // scroll coordinates.
    val focusRange = rowRanges[selected]?.let { IntRange(it.first + bottomLift, it.last + bottomLift) }
    // Keep the selected pill in view.
    LaunchedEffect(selected, focusRange, viewportWidth.intValue) {
        // Nothing to do until the selected pill has been placed at least once and has an entry in
        // the range map.
        val range = focusRange ?: return@LaunchedEffect
        val viewport = viewportWidth.intValue
        // Before the first size callback the viewport is 0, and any target computed from it would
        // be meaningless.
        if (viewport <= 0) return@LaunchedEffect
        val start = scrollState.value
        // Example: viewport 300, scroll 0, margin 16, pill at 280..360; 360 + 16 exceeds 300, so
        // the target is 376 - 300 = 76. A pill at 40..100 while scrolled to 100 gives 40 - 16 =
        // 24.
        val target = when {
            range.first - lift < start -> range.first - lift
            range.last + lift > start + viewport -> range.last + lift - viewport
            else -> return@LaunchedEffect
        }
        // The clamp stops a pill near the start, together with its margin, from producing a
        // negative scroll target.
        scrollState.animateScrollTo(target.coerceAtLeast(0))
    }
    // Working order used only during drags. It resets to the caller's list whenever views changes,
    // and swaps rewrite only this copy.
    var order by remember(views) { mutableStateOf(views) }
    // Non-null while a drag is active. It disables horizontal scrolling so the row stays still and
    // the recorded ranges keep matching what is on screen.
    var draggingView by remember { mutableStateOf<LibraryView?>(null) }
    // Horizontal drag distance since the drag started.
    var dragX by remember { mutableFloatStateOf(0f) }
    // Current centre of the dragged pill in row coordinates.
    var dragCenter by remember { mutableFloatStateOf(0f) }
    // Centre of the dragged pill when it was picked up; NaN when not dragging.
    val dragNaturalX = remember { mutableFloatStateOf(Float.NaN) }
    val haptic = LocalHapticFeedback.current
    // The gesture handlers run in a pointerInput that is keyed only on the view and is not
    // restarted by recomposition, so they read the latest list through this holder.
    val sync = rememberUpdatedState(views)
    // Same reason as the views holder: the drag-end handler must call the current callback, not
    // the one captured when the gesture started.
    val onChange = rememberUpdatedState(onViewsChanged)
    // Padding comes after horizontalScroll, so the padding scrolls along with the pills instead of
    // staying fixed at the viewport edges.
    Row(
        modifier = modifier
            .onSizeChanged { viewportWidth.intValue = it.width }
            .horizontalScroll(scrollState, enabled = draggingView == null)
            .padding(values),
        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Iterates the working order, so a swap made mid-drag relayouts the pills right away.
        for (value in order) {
            // Keying by view keeps each pill's composition, pointerInput coroutine and interaction
            // source attached to its view when it moves in the order. A swap therefore does not
            // tear down the gesture in progress.
            key(value) {
                val isSelected = value == selected
                val isDragging = draggingView == value
                // With no callback no gesture detector is attached, and the pill only responds to
                // clicks.
                val dragModifier = if (onViewsChanged == null) {
                    Modifier
                } else {
                    Modifier.pointerInput(value) {
                        // On start, the dragged pill's current centre is recorded as its natural
                        // position (NaN if it has not been placed yet), and a long-press haptic
                        // plays. On end, the new order is reported only if it differs from the
                        // latest views. On cancel, the working order reverts to that list, so an
                        // aborted drag leaves no trace.
                        detectDragGesturesAfterLongPress(
                            onDragStart = {
                                val range = rowRanges[value]
                                draggingView = value
                                dragX = 0f
                                dragNaturalX.floatValue = range?.let { (it.first + it.last) / 2f } ?: Float.NaN
                                dragCenter = dragNaturalX.floatValue
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            },
                            onDrag = { change, amount ->
                                change.consume()
                                dragX += amount.x
                                val natural = dragNaturalX.floatValue
                                if (natural.isNaN()) return@detectDragGesturesAfterLongPress
                                dragCenter = natural + dragX
                                // Swap with the neighbour once the dragged pill passes its centre.
                                val current = order
                                val index = current.indexOf(value)
                                val own = rowRanges[value] ?: return@detectDragGesturesAfterLongPress
                                val step = if (dragCenter > (own.first + own.last) / 2f) 1 else -1
                                val neighbour = current.getOrNull(index + step)
                                    ?: return@detectDragGesturesAfterLongPress
                                val other = rowRanges[neighbour] ?: return@detectDragGesturesAfterLongPress
                                val otherCenter = (other.first + other.last) / 2f
                                val crossed = if (step > 0) dragCenter > otherCenter else dragCenter < otherCenter
                                if (crossed) {
                                    // At most one swap per move event. Example: the dragged pill
                                    // sits at 100..200 (centre 150) with a right neighbour at
                                    // 216..316 (centre 266); after dragging +120 the centre is
                                    // 270, which is past 266, so the two trade places.
                                    order = current.toMutableList().apply {
                                        this[index] = neighbour
                                        this[index + step] = value
                                    }
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                }
                            },
                            onDragEnd = {
                                draggingView = null
                                dragNaturalX.floatValue = Float.NaN
                                if (order != sync.value) onChange.value?.invoke(order)
                            },
                            onDragCancel = {
                                draggingView = null
                                dragNaturalX.floatValue = Float.NaN
                                order = sync.value
                            },
                        )
                    }
                }
                // The chain applied to one pill. Inside this block the name shadows the scroll
                // margin of the same name.
                val lift = Modifier
                    .onPlaced { coords ->
                        val parent = coords.parentLayoutCoordinates ?: return@onPlaced
                        // onPlaced comes before graphicsLayer in this chain, so the recorded
                        // position is the pill's laid-out slot, unaffected by the drag translation
                        // or scale.
                        val origin = parent.localPositionOf(coords, Offset.Zero)
                        val edge = origin.x.toInt()
                        // Example: a pill of width 100 placed at x 100 is stored as 100..200, and
                        // every centre calculation gives (100 + 200) / 2 = 150.
                        rowRanges[value] = IntRange(edge, edge + coords.size.width)
                    }
                    .then(if (isSelected && requester != null) Modifier.focusRequester(requester) else Modifier)
                    .zIndex(if (isDragging) 1f else 0f)
                    .graphicsLayer {
                        // The dragged pill follows the finger, offset from its laid-out centre.
                        translationX = if (isDragging) {
                            // Once a swap moves the slot, the offset is recomputed from the new
                            // slot, so the pill stays under the finger. Example: centre 270 over a
                            // new slot centred at 266 gives +4. If the pill has no range yet, the
                            // raw drag distance is used.
                            rowRanges[value]?.let { dragCenter - (it.first + it.last) / 2f } ?: dragX
                        } else {
                            0f
                        }
                        // The enlarged scale and the shadow lift the dragged pill visually above
                        // the others, which the zIndex also keeps it on top of.
                        val scale = if (isDragging) 1.08f else 1f
                        scaleX = scale
                        scaleY = scale
                        shadowElevation = if (isDragging) 6.dp.toPx() else 0f
                        // A shape of 50 percent rounds the ends fully, and gives the elevation
                        // shadow the pill's outline instead of a rectangle.
                        shape = RoundedCornerShape(50)
                    }
                    .then(dragModifier)
                // The focus outline is forced only on the selected pill, and only when the caller
                // says the row has focus.
                QuickViewPill(value, isSelected, counts[value], m, small, isSelected && hasFocus, lift) {
                    onPick(value)
                }
            }
        }
    }
}

/**
 * Corner radius counted in units of u. It is shared by the focus ring shape and the drawn
 * background, so the two outlines line up.
 */
private const val PILL_RADIUS = 5

// A single pill, drawn in the box skin or, when [modernView] is on, as a modern pill.
@Composable
private fun QuickViewPill(
    view: LibraryView,
    selected: Boolean,
    count: Int?,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    outline: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Per-view colour set, used for the fill, the stripes, the frame and the glyph tint.
    val look = QuickViewLooks.of(view)
    // The same source is passed to clickable and read for focus, so focused reflects this pill's
    // own focus. It is also handed to the modern variant.
    val interactionSource = remember { MutableInteractionSource() }
    val focused = interactionSource.collectIsFocusedAsState().value
    val u = m.u
    // modernView picks the skin for every pill, and the early return skips all the pixel-skin
    // drawing below.
    if (modernView) {
        ModernQuickViewPill(view, look, selected, count, m, small, focused || outline, interactionSource, modifier, onClick)
        return
    }
    val dark = OptionColors.dark
    // Label colours: white on a selected pill, otherwise the box's title colours.
    val label = when {
        selected -> Color.White
        // In dark mode an unselected label uses the title text colour; in light mode it uses the
        // view's own shadow colour.
        dark -> OptionColors.titleText
        else -> look.shadow
    }
    val shadow = if (selected) look.shadow else OptionColors.titleShadow
    val fill = OptionColors.titleFill
    // drawBehind comes before the padding added further down, so the background covers the padded
    // inset, and the focus ring wraps it from outside.
    val pill = modifier
        .gbaFocusRing(focused || outline, PixelRoundedShape(u * PILL_RADIUS))
        .semantics { this.selected = selected }
        .keyDrivenFocus()
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            role = Role.Tab,
            onClick = onClick,
        )
        .drawBehind {
            drawPillBackground(u, selected, look, fill)
        }
    // Short screens get a tighter inset.
    val compact = LocalShortScreen.current
    // Example: with u of 1dp, normal screens get 7dp by 5dp of inset and short screens get 5dp by
    // 2dp.
    val padded = pill
        .padding(
            horizontal = u * (if (compact) 5 else 7),
            vertical = u * (if (compact) 2 else 5),
        )
    Row(
        modifier = padded,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only Favorites and Recent carry a pixel icon in this skin; other views show the label
        // alone.
        val icon = when (view) {
            LibraryView.FAVORITES -> PixelIcons.star
            LibraryView.RECENT -> PixelIcons.clock
            else -> null
        }
        if (icon != null) {
            // A selected pill sits on its own colour, so the glyph goes white.
            PixelIcon(icon, if (selected) Color.White else look.back, Modifier.size(small.lineHeight))
            Spacer(Modifier.width(u * 3))
        }
        GbaText(
            text = quickViewLabel(view = view),
            color = label,
            shadow = shadow,
            metrics = small,
        )
        // A null count hides the number entirely, while zero is still shown as "0".
        if (count != null) {
            Spacer(Modifier.width(u * 3))
            GbaText(
                text = count.toString(),
                color = label.copy(alpha = 0.7f),
                shadow = Color.Transparent,
                metrics = small,
            )
        }
    }
}

// Selected: a filled body with diagonal stripes clipped to the pill and a shadow frame.
// Idle: a flat fill with an outline.
private fun DrawScope.drawPillBackground(u: Dp, selected: Boolean, look: CategoryLook, fill: Color) {
    // All sizes are whole multiples of one pixel unit, which keeps the corners and stripes on the
    // same grid as the pixel skin.
    val px = u.toPx()
    val r = PILL_RADIUS * px
    if (selected) {
        drawPixelRoundRect(look.back, radius = r, pixel = px)
        val path = pixelRoundRectPath(size, r, px)
        // Clipping to the same rounded path keeps the stripe cells from spilling past the corners.
        clipPath(path) {
            val cell = 2 * px
            // ceil adds a partial cell at the right and bottom edges so the pattern reaches the
            // edge; the clip trims the excess.
            val cols = ceil(size.width / cell).toInt()
            val rows = ceil(size.height / cell).toInt()
            for (yCell in 0 until rows) {
                for (xCell in 0 until cols) {
                    // Fills every fourth cell along each diagonal: row 0 gets columns 0, 4, 8, row
                    // 1 gets 3, 7, row 2 gets 2, 6, so the stripes run down to the left.
                    if ((xCell + yCell) % 4 < 1) {
                        drawRect(look.stripe, Offset(xCell * cell, yCell * cell), androidx.compose.ui.geometry.Size(cell, cell))
                    }
                }
            }
        }
        // Drawn after the clip block, so the frame sits on top of the stripes and is not clipped.
        drawPixelRoundFrame(look.shadow, Offset.Zero, size, r, 2 * px)
    } else {
        drawPixelRoundRect(fill, radius = r, pixel = px)
        // The idle frame is 3 pixel units thick against the selected pill's 2, drawn in the
        // category colour over the neutral fill.
        drawPixelRoundFrame(look.back, Offset.Zero, size, r, 3 * px)
    }
}

/**
 * Shared by both skins. Any view not listed here shows its raw enum name, untranslated.
 */
fun quickViewLabel(view: LibraryView): String = when (view) {
    LibraryView.FAVORITES -> tr("FAVORITES")
    LibraryView.RECENT -> tr("RECENT")
    LibraryView.ALL -> tr("ALL")
    LibraryView.HACKS -> tr("HACKS")
    LibraryView.RANDOMIZED -> tr("RANDOM")
    else -> view.name
}

/**
 * Modern variant: smooth, fully rounded shapes sized in dp rather than the pixel grid, with an
 * optional drop shadow, a glyph or dot, and a count badge.
 */
@Composable
private fun ModernQuickViewPill(
    view: LibraryView,
    look: CategoryLook,
    selected: Boolean,
    count: Int?,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    outline: Boolean,
    interactionSource: MutableInteractionSource,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val u = m.u
    val dark = OptionColors.dark
    val label = if (selected) Color.White else OptionColors.label
    val pill = modifier
        .gbaFocusRing(outline, RoundedCornerShape(50))
        .semantics { this.selected = selected }
        .keyDrivenFocus()
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            role = Role.Tab,
            onClick = onClick,
        )
        .drawBehind {
            // Half the height as the corner radius makes both ends fully round, whatever the
            // height turns out to be.
            val corner = size.height / 2f
            // The shadow is drawn first, so the fill and outline cover it.
            CompanionSkins.MODERN.dropShadow?.let { drawSoftShadow(it, corner) }
            if (selected) {
                // Selected pill: a gentle downward gradient over the category colour.
                drawRoundRect(
                    brush = Brush.verticalGradient(
                        listOf(androidx.compose.ui.graphics.lerp(look.back, Color.White, 0.18f), look.back),
                    ),
                    cornerRadius = CornerRadius(corner),
                )
            } else {
                // Idle pills get the neutral title fill and a 1dp outline in the first colour of
                // the first title layer.
                drawRoundRect(color = OptionColors.titleFill, cornerRadius = CornerRadius(corner))
                drawRoundRect(
                    color = OptionColors.titleLayers.first().first,
                    cornerRadius = CornerRadius(corner),
                    style = Stroke(width = 1.dp.toPx()),
                )
            }
        }
    val padded = pill.padding(horizontal = 8 * u, vertical = u * 4)
    Row(
        modifier = padded,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val glyph = when (view) {
            LibraryView.FAVORITES -> ModernGlyph.STAR
            // Recent uses the states glyph, and views without a case here fall back to the dot
            // below.
            LibraryView.RECENT -> ModernGlyph.STATES
            LibraryView.RANDOMIZED -> ModernGlyph.RANDOM
            else -> null
        }
        var tint = if (selected) Color.White else look.back
        // In dark mode an unselected tint is blended 25 percent toward white so the glyph stays
        // readable on the dark fill.
        if (!selected && dark) {
            tint = androidx.compose.ui.graphics.lerp(tint, Color.White, 0.25f)
        }
        if (glyph != null) {
            ModernIcon(glyph, tint, Modifier.size(small.lineHeight * 1.1f))
        } else {
            // Views without a glyph get a small dot.
            Canvas(Modifier.size(small.lineHeight * 0.55f)) { drawCircle(color = tint) }
        }
        Spacer(Modifier.width(u * 4))
        GbaText(
            text = quickViewLabel(view = view),
            color = label,
            shadow = Color.Transparent,
            metrics = small,
            bold = true,
        )
        if (count != null) {
            Spacer(Modifier.width(u * 4))
            // Count badge: translucent white on a selected pill, the theme's well colour otherwise.
            val badgeFill = if (selected) Color.White.copy(alpha = 0.25f) else OptionColors.well
            // Half the badge's own height as its corner radius makes the badge pill-shaped at any
            // count width.
            Box(
                modifier = Modifier
                    .drawBehind {
                        drawRoundRect(color = badgeFill, cornerRadius = CornerRadius(size.height / 2f))
                    }
                    .padding(horizontal = u * 4, vertical = u * 0.5f),
            ) {
                GbaText(
                    text = count.toString(),
                    color = if (selected) Color.White else OptionColors.muted,
                    shadow = Color.Transparent,
                    metrics = small,
                )
            }
        }
    }
}
