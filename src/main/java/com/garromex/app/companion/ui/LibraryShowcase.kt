/*
 * Draws a game collection in one of three layouts: a cartridge rack, a leaning cover carousel or a
 * full-screen spotlight, all fed by one LibraryShowcase that supplies each entry's art, facts and
 * actions. LibraryShowcaseView keeps the selection as a key, turns it into an index and hands that
 * index, an onSelect callback and one shared LazyListState to the chosen layout. Each layout sizes
 * its slots from its BoxWithConstraints bounds, pads its LazyRow so the selected slot can sit
 * centred, and scrolls there through CenterOn whenever the selection changes. Cards route focus
 * and clicks through showcaseCard, while the rack paints its carts with the cartSize, cartPath,
 * labelRect and draw helpers in back-to-front order.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.LibraryLayout
import com.garromex.app.companion.LibrarySizes
import com.garromex.app.companion.data.RomCategory
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.drawCropped
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * What a focused card of type [T] supplies to the library showcase: its game,
 * shape, artwork, facts and the play and menu actions.
 */
class LibraryShowcase<T>(
    /** The game shown for the card. */
    val game: (T) -> LibraryGame,
    val shape: (T) -> RomCategory,
    val cover: @Composable (T) -> ImageBitmap?,
    /** Backdrop image; none by default. */
    val backdrop: @Composable (T) -> ImageBitmap? = { null },
    /** Logo image; none by default. */
    val logo: @Composable (T) -> ImageBitmap? = { null },
    /** Facts shown with the title; empty by default. */
    val facts: (T) -> List<String> = { emptyList() },
    val play: (T) -> Unit,
    val menu: @Composable (T, Boolean, () -> Unit) -> Unit,
)

/*
 * The presentation modes for a game collection: Cartridges, Carousel and
 * Spotlight, all driven by the same [LibraryShowcase] description.
 */

/** Share of the rack height taken by the socket band. */
private const val SOCKET_SHARE = 0.24F

/** Shows [games] in the given [layout]. The selection is kept by key, so it
 * survives reorders; a key that disappears falls back to the first entry. */
@Composable
fun <T> LibraryShowcaseView(
    games: List<T>,
    layout: LibraryLayout,
    showcase: LibraryShowcase<T>,
    key: (T) -> String,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier = Modifier,
    focusRequester: () -> FocusRequester? = { null },
) {
    // Returning early keeps games.first() below from throwing on an empty list; nothing is drawn
    // then.
    if (games.isEmpty()) return
    // Remembered without keys, so the initial key is taken once; a later change of the list's
    // first entry does not reset it, and a key that vanishes stays stored, so the selection
    // returns to it if that entry comes back.
    var selectedKey by remember { mutableStateOf(key(games.first())) }
    // indexOfFirst yields -1 for a missing key, which is mapped to 0. With keys a, b, c and "b"
    // selected this gives 1; after b is removed it gives 0.
    val selected = games.indexOfFirst { key(it) == selectedKey }.takeIf { it >= 0 } ?: 0
    // The index is clamped before lookup, so on five games an index of 7 selects the entry at 4
    // and -1 selects the entry at 0; the entry's key is stored rather than the index.
    val onSelect: (Int) -> Unit = remember(games, key) {
        { index -> selectedKey = key(games[index.coerceIn(0, games.lastIndex)]) }
    }
    // The initial index only applies when the state is first created; later moves go through
    // CenterOn. One state serves every layout, so switching layout keeps the scroll position.
    val listState = rememberLazyListState(selected)
    // All three layouts take the same arguments in the same order, so they are interchangeable
    // here.
    when (layout) {
        LibraryLayout.CARTRIDGES -> CartridgeRack(
            games, selected, onSelect, showcase, key, listState, m, small, modifier, focusRequester,
        )

        LibraryLayout.CAROUSEL -> CoverCarousel(
            games, selected, onSelect, showcase, key, listState, m, small, modifier, focusRequester,
        )

        // LibraryLayout.SPOTLIGHT and all others
        else -> Spotlight(
            games, selected, onSelect, showcase, key, listState, m, small, modifier, focusRequester,
        )
    }
}

/** Scroll the strip to the selected item — eased once the viewport is
 * measured, instant before. The strips' content padding is what puts the
 * first visible item in the centre. */
@Composable
private fun CenterOn(list: LazyListState, selected: Int, itemPx: Float) {
    // Keyed on the selection, the effect restarts on every change, cancelling a scroll still in
    // progress.
    LaunchedEffect(selected) {
        // The viewport width is 0 before the first layout pass, when there is nothing to animate
        // against yet.
        if (list.layoutInfo.viewportSize.width <= 0) {
            list.scrollToItem(selected)
        } else {
            list.animateScrollToItem(selected)
        }
    }
}

/** Focus and click handling shared by every showcase card: focusing an
 * unselected card selects it, clicking the selected one activates it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun <T> Modifier.showcaseCard(
    index: Int, selected: Boolean, item: T, showcase: LibraryShowcase<T>,
    onSelect: (Int) -> Unit, onLongClick: () -> Unit, focusRequester: () -> FocusRequester?,
    /** What activating the selected card does; plays the entry by default. */
    onPlay: () -> Unit = { showcase.play(item) },
): Modifier {
    // Remembered so the same interaction source survives recomposition; with indication set to
    // null the card shows no ripple, its look coming from the selection drawing instead.
    val interaction = remember { MutableInteractionSource() }
    // The up target is taken from focusRequester each time focus properties are read and left
    // unchanged when it gives null; a long click always goes to onLongClick, which the layouts use
    // to open the card's menu.
    return this
        .focusProperties { focusRequester()?.let { up = it } }
        .onFocusChanged { if (it.isFocused && !selected) onSelect(index) }
        .combinedClickable(
            interactionSource = interaction,
            indication = null,
            onLongClick = onLongClick,
            onClick = { if (selected) onPlay() else onSelect(index) },
        )
}

// ── Cartridges: the collection sits in a slotted rack; the selected entry
//    stands raised out of its socket. The label art is the ROM box-art (a
//    plain colored shell until it loads).

@Composable
private fun <T> CartridgeRack(
    games: List<T>,
    selected: Int,
    onSelect: (Int) -> Unit,
    showcase: LibraryShowcase<T>,
    key: (T) -> String,
    listState: LazyListState,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier,
    focusRequester: () -> FocusRequester?,
) {
    // Slot sizes below are derived from the box's maxWidth and maxHeight.
    BoxWithConstraints(modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val w = maxWidth
        // Portrait bounds fit about 2.2 slots across, landscape about 3.3, capped at 56% of the
        // height. At 900 x 500 dp: 900 / 3.3 = 272.7 and 0.56 x 500 = 280, so the slot is 272.7
        // dp, the cart 234.5 dp and the rack 340 dp tall.
        val slot = minOf(w / (if (maxHeight > w) 2.2F else 3.3F), maxHeight * 0.56F)
        val cartW = slot * 0.86F
        val rackH = cartW * 1.45F
        CenterOn(listState, selected, with(density) { slot.toPx() })
        Column(Modifier.fillMaxSize()) {
            // Weight 1 lets the title take all height left above the rack and the bottom spacer.
            ShowcaseTitle(
                showcase, games[selected], m, small,
                Modifier.weight(1F).fillMaxWidth().padding(horizontal = libraryMargin),
                centered = true,
            )
            Box(Modifier.fillMaxWidth().height(rackH)) {
                // The rack band covers the bottom SOCKET_SHARE of the rack, the same band each
                // cart canvas uses for its socket, so sockets line up with it.
                Canvas(
                    Modifier.fillMaxWidth().height(rackH * SOCKET_SHARE).align(Alignment.BottomCenter)
                ) {
                    drawRack(this, modernView)
                }
                // Half the leftover width as side padding lets the first and last slots reach the
                // centre; at 900 dp with a 272.7 dp slot that is 313.6 dp per side.
                LazyRow(
                    Modifier.fillMaxSize(),
                    listState,
                    contentPadding = PaddingValues(horizontal = (w - slot) / 2),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Keying items by the entry key keeps each cart's remembered focus, menu and
                    // lift state with its game when the list reorders.
                    itemsIndexed(games, key = { _, game -> key(game) }) { index, game ->
                        val isSel = index == selected
                        val category = showcase.shape(game)
                        val cover = showcase.cover(game)
                        // Tracked by its own onFocusChanged so a focused but not yet selected cart
                        // is left unshaded.
                        var focused by remember { mutableStateOf(false) }
                        var menuOpen by remember { mutableStateOf(false) }
                        // 1 while the cartridge stands raised out of its socket.
                        val lift by animateFloatAsState(if (isSel) 1F else 0F, label = "cart-lift")
                        val cartPx = with(density) { cartW.toPx() }
                        Box(
                            Modifier
                                .width(slot)
                                .height(rackH)
                                .onFocusChanged { focused = it.isFocused }
                                .showcaseCard(index, isSel, game, showcase, onSelect, { menuOpen = true }, focusRequester),
                        ) {
                            Canvas(Modifier.fillMaxSize()) {
                                val socketH = size.height * SOCKET_SHARE
                                // The cart must fit within cartPx across and the height left above
                                // the socket band.
                                val cart = cartSize(category, cartPx, size.height - socketH)
                                // The cart is centred across; its bottom sits at size.height -
                                // socketH * lift. With a 340 px canvas and an 81.6 px band, lift 0
                                // puts the bottom at 340, sunk into the socket, and lift 1 at
                                // 258.4, standing on the band.
                                val at = Rect(
                                    Offset((size.width - cart.width) / 2F, size.height - socketH * lift - cart.height),
                                    cart,
                                )
                                // The socket fills the lower half of the band and reaches 6% of
                                // the cart width past each side.
                                val socket = Rect(
                                    at.left - cart.width * 0.06F, size.height - socketH * 0.5F,
                                    at.right + cart.width * 0.06F, size.height,
                                )
                                // Painted back to front: cavity, shadow, shell, label art, shine
                                // and shade, then the socket lip last so it overlaps the cart's
                                // lower edge.
                                drawSocket(this, socket, back = true, modern = modernView)
                                if (isSel) drawCartShadow(this, at)
                                drawCartShell(this, category, at, modernView)
                                val label = labelRect(category, at)
                                // Without a cover the label area keeps the dark backing
                                // drawCartShell painted there.
                                if (cover != null) {
                                    // The cover is stretched to the label rectangle, rounded to
                                    // whole pixels, without keeping its aspect ratio.
                                    drawImage(
                                        cover,
                                        dstOffset = IntOffset(label.left.roundToInt(), label.top.roundToInt()),
                                        dstSize = IntSize(label.width.roundToInt(), label.height.roundToInt()),
                                    )
                                }
                                drawLabelShine(this, label)
                                // Carts neither selected nor focused get the 30% black overlay
                                // over the whole shell, label included.
                                if (!isSel && !focused) {
                                    drawCartShell(this, category, at, modernView, shadeOnly = true)
                                }
                                drawSocket(this, socket, back = false, modern = modernView)
                            }
                            // The menu is composed inside the card box and is opened by the
                            // long-click callback above.
                            showcase.menu(game, menuOpen) { menuOpen = false }
                        }
                    }
                }
            }
            Spacer(Modifier.height(m.u * 6))
        }
    }
}

/** Cartridge size that fits [maxW] x [maxH] at the shape's aspect ratio. */
internal fun cartSize(shape: RomCategory?, maxW: Float, maxH: Float): Size {
    // Aspect is width over height; shapes not listed, including null, take 1.63.
    val aspect = when (shape) {
        RomCategory.GB, RomCategory.GBC -> 0.88F
        RomCategory.NDS, RomCategory.N3DS -> 1.06F
        else -> 1.63F
    }
    // Height is limited both by maxH and by the height at which the width would reach maxW. For GB
    // with maxW 200 and maxH 300: 200 / 0.88 = 227.3, so the size is 200 x 227.3; for aspect 1.63
    // it is 200 x 122.7.
    val h = min(maxH, maxW / aspect)
    return Size(aspect * h, h)
}

/** Body, highlight and edge colors of a cartridge shell. */
private fun cartColors(shape: RomCategory?): Triple<Color, Color, Color> = when (shape) {
    // Each triple is body, highlight and edge in that order, as drawCartShell destructures it;
    // shapes not matched, including null, take the last triple.
    RomCategory.GB -> Triple(Color(0xFFB8B8C0), Color(0xFFD8D8E0), Color(0xFF8C8C96))
    RomCategory.GBC -> Triple(Color(0xFF4A4060), Color(0xFF6E6488), Color(0xFF2C2640))
    RomCategory.NDS, RomCategory.N3DS -> Triple(Color(0xFF3A3A42), Color(0xFF5A5A64), Color(0xFF222228))
    else -> Triple(Color(0xFF5E5E6A), Color(0xFF80808C), Color(0xFF3C3C46))
}

/**
 * True for GB and GBC only; null and every other category give false.
 */
private fun isGameBoyCart(shape: RomCategory?): Boolean =
    shape == RomCategory.GB || shape == RomCategory.GBC

private fun cartPath(shape: RomCategory?, at: Rect, modern: Boolean): Path {
    val path = Path()
    val h = at.height
    val w = at.width
    // Rounded corners only in modern mode, at 7% of the height; with 0 the quadratic curves
    // collapse to points and the corners come out square.
    val r = if (modern) 0.07F * h else 0F
    if (isGameBoyCart(shape)) {
        // Game Boy: a single notched top-right corner.
        val notch = w * 0.12F
        // Traced from just below the top-left corner, down the left side, round the bottom
        // corners, up the right side to the notch, across the cut and the top, and round into the
        // start.
        path.moveTo(at.left, at.top + r)
        path.lineTo(at.left, at.bottom - r)
        path.quadraticBezierTo(at.left, at.bottom, at.left + r, at.bottom)
        path.lineTo(at.right - r, at.bottom)
        path.quadraticBezierTo(at.right, at.bottom, at.right, at.bottom - r)
        path.lineTo(at.right, at.top + notch)
        path.lineTo(at.right - notch, at.top)
        path.lineTo(at.left + r, at.top)
        path.quadraticBezierTo(at.left, at.top, at.left, at.top + r)
        path.close()
    } else {
        // Both top corners bevelled.
        val bevel = h * 0.08F
        path.moveTo(at.left, at.top + bevel)
        path.lineTo(at.left, at.bottom - r)
        path.quadraticBezierTo(at.left, at.bottom, at.left + r, at.bottom)
        path.lineTo(at.right - r, at.bottom)
        path.quadraticBezierTo(at.right, at.bottom, at.right, at.bottom - r)
        path.lineTo(at.right, at.top + bevel)
        path.lineTo(at.right - bevel, at.top)
        path.lineTo(at.left + bevel, at.top)
        path.close()
    }
    return path
}

/** Where the label sticker sits on a cartridge drawn at [at]. */
internal fun labelRect(shape: RomCategory?, at: Rect): Rect {
    val w = at.width
    val h = at.height
    // For a 100 x 150 Game Boy cart the label is inset 11 on each side and spans from 18 to 105
    // below the top.
    return if (isGameBoyCart(shape)) {
        val inset = w * 0.11F
        Rect(at.left + inset, at.top + 0.12F * h, at.right - inset, at.top + h * 0.7F)
    } else if (shape != RomCategory.NDS && shape != RomCategory.N3DS) {
        val inset = w * 0.09F
        Rect(at.left + inset, at.top + 0.24F * h, at.right - inset, at.bottom - h * 0.1F)
    } else {
        // NDS and N3DS use a slightly wider inset and a thinner bottom margin than the branch
        // above.
        val inset = w * 0.1F
        Rect(at.left + inset, at.top + 0.24F * h, at.right - inset, at.bottom - h * 0.08F)
    }
}

/** Draws the cartridge shell; [shadeOnly] just darkens its outline. */
internal fun drawCartShell(s: DrawScope, shape: RomCategory?, at: Rect, modern: Boolean, shadeOnly: Boolean = false) {
    val path = cartPath(shape, at, modern)
    // The shade pass fills the shell path with 30% black and returns before any gradient, ridge or
    // label frame is drawn.
    if (shadeOnly) {
        s.drawPath(path, Color.Black.copy(alpha = 0.3F))
        return
    }
    val (body, light, dark) = cartColors(shape)
    val w = at.width
    val h = at.height
    // Line width scales with the cart and never drops below 1 px; a 128 px tall cart gets 2 px
    // lines and a 3 px rim.
    val line = max(1F, h / 64F)
    // A flat body fill first, then a highlight-to-shadow gradient over it, so translucent parts of
    // the gradient show the body colour.
    s.drawPath(path, body)
    s.drawPath(
        path,
        Brush.verticalGradient(
            listOf(light.copy(alpha = 0.55F), Color.Transparent, dark.copy(alpha = 0.5F)),
            startY = at.top,
            endY = at.bottom,
        ),
    )
    val rim = line * 1.5F
    s.drawPath(path, dark, style = Stroke(rim))
    // Grip ridges: at the bottom of Game Boy carts, at the top otherwise.
    val gripTop = if (isGameBoyCart(shape)) at.bottom - 0.16F * h else at.top + 0.06F * h
    // Three ridges spaced 3.5% of the height apart, each a dark line with a lighter line one line
    // width below it.
    for (i in 0 until 3) {
        val y = i * h * 0.035F + gripTop
        val inset = 0.14F * w
        s.drawLine(dark, Offset(at.left + inset, y), Offset(at.right - inset, y), line)
        s.drawLine(
            light.copy(alpha = 0.6F),
            Offset(at.left + inset, y + line),
            Offset(at.right - inset, y + line),
            line,
        )
    }
    // The dark rectangle starts one rim (1.5 lines) left of and above the label and is 3 lines
    // larger, so it sticks out 1.5 lines on every side and serves as the backing under the cover
    // drawn later.
    val label = labelRect(shape, at)
    s.drawRect(
        dark,
        label.topLeft - Offset(rim, rim),
        Size(label.width + 3 * line, label.height + 3 * line),
    )
}

/**
 * Covers the top 40% of the label with a gradient fading from 20% white to transparent.
 */
internal fun drawLabelShine(s: DrawScope, label: Rect) {
    s.drawRect(
        Brush.verticalGradient(
            listOf(Color.White.copy(alpha = 0.2F), Color.Transparent),
            startY = label.top,
            endY = label.top + label.height * 0.4F,
        ),
        topLeft = label.topLeft,
        size = Size(label.width, label.height * 0.4F),
    )
}

/**
 * An oval 90% of the cart wide and 12% of its height tall, starting 2% of the height above the
 * cart's bottom and 5% in from its left edge.
 */
internal fun drawCartShadow(s: DrawScope, at: Rect) {
    s.drawOval(
        Color.Black.copy(alpha = 0.28F),
        topLeft = Offset(at.left + at.width * 0.05F, at.bottom - at.height * 0.02F),
        size = Size(at.width * 0.9F, at.height * 0.12F),
    )
}

/** The rack socket: [back] is the dark cavity behind the cartridge, the
 * front is the lip drawn over it. */
internal fun drawSocket(s: DrawScope, at: Rect, back: Boolean, modern: Boolean) {
    // Modern mode rounds the socket corners by 18% of its height; otherwise they are square.
    val r = if (modern) at.height * 0.18F else 0F
    if (back) {
        s.drawRoundRect(Color(0xFF14161C), topLeft = at.topLeft, size = at.size, cornerRadius = CornerRadius(r, r))
    } else {
        // The lip starts 8% below the socket top, leaving a thin strip of the dark cavity visible
        // above it.
        val face = Rect(at.left, at.top + at.height * 0.08F, at.right, at.bottom)
        s.drawRoundRect(
            Brush.verticalGradient(
                listOf(Color(0xFF3A3E4A), Color(0xFF22252E)),
                startY = face.top,
                endY = face.bottom,
            ),
            topLeft = face.topLeft,
            size = face.size,
            cornerRadius = CornerRadius(r, r),
        )
        // A highlight along the lip's top edge, inset by the corner radius and at least 1 px
        // thick.
        s.drawLine(
            Color(0xFF5C6272),
            Offset(face.left + r, face.top),
            Offset(face.right - r, face.top),
            max(1F, at.height / 24F),
        )
    }
}

/**
 * Fills the whole band with a vertical gradient and draws an edge line across its top, at least 1
 * px thick.
 */
private fun drawRack(s: DrawScope, modern: Boolean) {
    s.drawRect(Brush.verticalGradient(listOf(Color(0xFF2A2D36), Color(0xFF15171D))))
    s.drawLine(
        Color(0xFF454A58),
        Offset(0F, 0F),
        Offset(s.size.width, 0F),
        max(1F, s.size.height / 40F),
    )
    // Slot marks only outside modern mode: marks every max(8, height / 3) px, each 10% of the
    // height long at 55% down. For an 80 px band that is a mark every 26 px, 8 px long.
    if (!modern) {
        // Slot marks along the rack.
        for (x in 0 until s.size.width.toInt() step max(8, (s.size.height / 3F).toInt())) {
            s.drawLine(
                Color(0x22FFFFFF),
                Offset(x.toFloat(), s.size.height * 0.55F),
                Offset(x + s.size.height * 0.1F, s.size.height * 0.55F),
                1F,
            )
        }
    }
}

// ── Carousel: a row of covers over a blurred backdrop of the selected
//    entry; covers lean away the farther they are from the centre.

@Composable
private fun <T> CoverCarousel(
    games: List<T>,
    selected: Int,
    onSelect: (Int) -> Unit,
    showcase: LibraryShowcase<T>,
    key: (T) -> String,
    listState: LazyListState,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier,
    focusRequester: () -> FocusRequester?,
) {
    // clipToBounds keeps the blurred backdrop and the scaled, rotated covers inside the box.
    BoxWithConstraints(modifier.fillMaxSize().clipToBounds()) {
        val density = LocalDensity.current
        val w = maxWidth
        // The slot is the smaller of 56% of the height and 34% of the width; at 900 x 500 dp that
        // is 280 dp, giving 218.4 dp covers.
        val slot = minOf(maxHeight * 0.56F, w * 0.34F)
        val coverW = slot * 0.78F
        val coverPx = with(density) { coverW.toPx() }
        CenterOn(listState, selected, coverPx)
        // Composed before the column so the backdrop lies behind the covers and title.
        ShowcaseBackdrop(showcase, games[selected], blurred = true, drift = false)
        Column(Modifier.fillMaxSize()) {
            // The 0.25 and 0.4 weights split the leftover height above and below the row and
            // title.
            Spacer(Modifier.weight(0.25F))
            // The row is 8% taller than a slot.
            LazyRow(
                Modifier.fillMaxWidth().height(slot * 1.08F),
                listState,
                contentPadding = PaddingValues(horizontal = (w - coverW) / 2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                itemsIndexed(games, key = { _, game -> key(game) }) { index, game ->
                    val isSel = index == selected
                    var menuOpen by remember { mutableStateOf(false) }
                    Box(
                        Modifier
                            .width(coverW)
                            .height(slot)
                            .graphicsLayer {
                                // Lean away from the centre in proportion to the distance.
                                val layoutInfo = listState.layoutInfo
                                // The layer block reads layoutInfo, so it is rerun as the list
                                // scrolls; items not in visibleItemsInfo keep the default
                                // transform.
                                val info = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
                                if (info != null) {
                                    val center = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2F
                                    // Distance of the item's centre from the viewport centre in
                                    // cover widths, clamped to -1..1. With 600 px covers and an
                                    // item centred 300 px right of centre, d is 0.5, giving 17.5
                                    // degrees and a scale of 0.925; one cover width or more away
                                    // gives 35 degrees and 0.85.
                                    val d = ((info.offset + info.size / 2F - center) / coverPx).coerceIn(-1F, 1F)
                                    rotationY = d * 35F
                                    val scale = 1F - 0.15F * abs(d)
                                    scaleX = scale
                                    scaleY = scale
                                }
                            }
                            .showcaseCard(index, isSel, game, showcase, onSelect, { menuOpen = true }, focusRequester),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The ring follows the selection (isSel), not actual focus.
                        ShowcaseCover(
                            showcase.cover(game), showcase.shape(game),
                            Modifier.fillMaxSize(), shadow = true, focused = isSel,
                        )
                        showcase.menu(game, menuOpen) { menuOpen = false }
                    }
                }
            }
            Spacer(Modifier.height(m.u * 8))
            // Sits below the row; onArt switches to white text over the blurred backdrop.
            ShowcaseTitle(
                showcase, games[selected], m, small,
                Modifier.fillMaxWidth().padding(horizontal = libraryMargin),
                centered = true,
                onArt = true,
            )
            Spacer(Modifier.weight(0.4F))
        }
    }
}

// ── Spotlight: the selected game dresses the whole screen (backdrop, logo,
//    facts, actions); a row of covers rides the bottom.

@Composable
private fun <T> Spotlight(
    games: List<T>,
    selected: Int,
    onSelect: (Int) -> Unit,
    showcase: LibraryShowcase<T>,
    key: (T) -> String,
    listState: LazyListState,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier,
    focusRequester: () -> FocusRequester?,
) {
    BoxWithConstraints(modifier.fillMaxSize().clipToBounds()) {
        val density = LocalDensity.current
        val w = maxWidth
        // The gap between strip covers is also added to the slot when CenterOn is called.
        val gap = m.u * 6
        val across = LibrarySizes.across(w - libraryMargin * 2, LibraryLayout.SPOTLIGHT)
        // Slot width makes room for across covers and half of one more, plus their gaps, capped at
        // 40% of the height. With across 5, a 12 dp gap and 900 x 500 dp: (900 - 60) / 5.5 = 152.7
        // dp against a 200 dp cap, so 152.7 dp.
        val slot = minOf(maxHeight * 0.4F, (w - gap * across.toFloat()) / (across + 0.5F))
        CenterOn(listState, selected, with(density) { (slot + gap).toPx() })
        // The whole upper panel, backdrop included, follows the selected entry.
        val item = games[selected]
        // Unblurred and drifting, unlike the carousel's blurred, still backdrop.
        ShowcaseBackdrop(showcase, item, blurred = false, drift = true)
        // Darken the text side and the bottom strip over the backdrop.
        Canvas(Modifier.fillMaxSize()) {
            // Darkens from 75% black at the left edge to 15% at three quarters of the width; the
            // gradient clamps, so the last quarter stays at 15%.
            drawRect(
                Brush.horizontalGradient(
                    listOf(Color.Black.copy(alpha = 0.75F), Color.Black.copy(alpha = 0.15F)),
                    startX = 0F,
                    endX = 0.75F * size.width,
                )
            )
            // Transparent above 45% of the height, darkening to 70% black at the bottom behind the
            // cover strip.
            drawRect(
                Brush.verticalGradient(
                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.7F)),
                    startY = size.height * 0.45F,
                    endY = size.height,
                )
            )
        }
        Column(Modifier.fillMaxSize()) {
            // Weight 1 gives this panel all height above the strip, and its contents are centred
            // vertically.
            Column(
                Modifier.weight(1F).fillMaxWidth().padding(horizontal = libraryMargin),
                verticalArrangement = Arrangement.Center,
            ) {
                // A logo replaces the title when present; it is fitted left-aligned into 36% of
                // the width and 70% of a slot's height.
                val logo = showcase.logo(item)
                if (logo != null) {
                    Canvas(Modifier.width(w * 0.36F).height(slot * 0.7F)) { drawFitted(logo) }
                } else {
                    // Title at the metrics from rememberGbaTextMetrics(2F) and 60% of the width;
                    // facts are left out because the loop below lists them in both branches.
                    ShowcaseTitle(
                        showcase, item, rememberGbaTextMetrics(2F), small,
                        Modifier.fillMaxWidth(0.6F),
                        centered = false,
                        onArt = true,
                        showFacts = false,
                    )
                }
                Spacer(Modifier.height(m.u * 4))
                for (fact in showcase.facts(item)) {
                    GbaText(fact, Color.White, Color.Black.copy(alpha = 0.6F), small)
                }
                Spacer(Modifier.height(m.u * 8))
                // Keyed on the selection, so moving to another entry starts with this menu closed.
                var menuOpen by remember(selected) { mutableStateOf(false) }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Play acts on the selected entry directly, whatever card holds focus.
                    OptionButton(tr("PLAY"), m, { showcase.play(item) }, value = true)
                    // The Box gives the menu the options button as its anchor.
                    Box {
                        OptionButton(
                            null, m, { menuOpen = true },
                            icon = Icons.Filled.MoreVert,
                            contentDescription = tr("ROM options"),
                        )
                        showcase.menu(item, menuOpen) { menuOpen = false }
                    }
                }
            }
            // The strip is 1.25 slots tall, with covers spaced by the same gap used for the slot
            // width.
            LazyRow(
                Modifier.fillMaxWidth().height(slot * 1.25F),
                listState,
                contentPadding = PaddingValues(horizontal = (w - slot) / 2),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                itemsIndexed(games, key = { _, game -> key(game) }) { index, game ->
                    val isSel = index == selected
                    var menuOpen by remember { mutableStateOf(false) }
                    // The selected cover grows to 95% of its box, others shrink to 80%, animating
                    // on each selection change.
                    val grow by animateFloatAsState(if (isSel) 0.95F else 0.8F, label = "spotlight-grow")
                    Box(
                        Modifier
                            .width(slot)
                            .fillMaxHeight()
                            .showcaseCard(index, isSel, game, showcase, onSelect, { menuOpen = true }, focusRequester),
                        contentAlignment = Alignment.Center,
                    ) {
                        ShowcaseCover(
                            showcase.cover(game), showcase.shape(game),
                            Modifier.fillMaxSize(grow), shadow = true, focused = isSel,
                        )
                        showcase.menu(game, menuOpen) { menuOpen = false }
                    }
                }
            }
            Spacer(Modifier.height(m.u * 6))
        }
    }
}

// ── shared ──────────────────────────────────────────────────────────────────

/** Box-art slot: the cover when there is one, the category art otherwise.
 * @param shadow drops a soft shadow behind the slot.
 * @param focused rings the slot in the accent colour; unfocused keeps the
 * faint light edge. */
@Composable
internal fun ShowcaseCover(
    bitmap: ImageBitmap?,
    category: RomCategory?,
    modifier: Modifier,
    shadow: Boolean = false,
    focused: Boolean = false,
) {
    // Modifier order sets layering: the shadow is drawn behind the light background, and the ring
    // is drawn after the content so it sits on top of the art.
    Box(
        modifier
            .drawBehind {
                if (shadow) {
                    // The shadow is the slot's own size, offset 3% right and 4% down.
                    drawRect(
                        Color.Black.copy(alpha = 0.35F),
                        topLeft = Offset(size.width * 0.03F, size.height * 0.04F),
                        size = size,
                    )
                }
            }
            .background(Color(0xFFE8E8EE))
            .drawWithContent {
                drawContent()
                val ring = if (focused) AppColors.focusRing else Color.White.copy(alpha = 0.5F)
                // Focused rings are at least 2 px, a thirtieth of the width; others at least 1 px,
                // a hundred-twentieth. A 240 px wide cover gets 8 px or 2 px.
                val stroke = if (focused) max(2F, size.width / 30F) else max(1F, size.width / 120F)
                drawRect(ring, style = Stroke(stroke))
            },
        contentAlignment = Alignment.Center,
    ) {
        // The bitmap wins over category art; with neither only the light background and ring show.
        if (bitmap != null) {
            Canvas(Modifier.fillMaxSize()) { drawCropped(bitmap) }
        } else if (category != null) {
            CategoryArt(category, Modifier.fillMaxSize(0.8F))
        }
    }
}

/** Scales [image] to fit, left-aligned and vertically centred. */
private fun DrawScope.drawFitted(image: ImageBitmap) {
    // The smaller ratio keeps the whole image inside the canvas at its own aspect. A 600 x 100
    // image in a 300 x 100 canvas scales by 0.5 to 300 x 50 and is placed 25 px down.
    val scale = min(size.width / image.width, size.height / image.height)
    drawImage(
        image,
        dstOffset = IntOffset(0, ((size.height - image.height * scale) / 2F).roundToInt()),
        dstSize = IntSize((image.width * scale).roundToInt(), (image.height * scale).roundToInt()),
        filterQuality = FilterQuality.Medium,
    )
}

/** Full-bleed art of [item] (its backdrop, else its cover), slowly drifting
 * while [drift] is on. */
@Composable
private fun <T> ShowcaseBackdrop(showcase: LibraryShowcase<T>, item: T, blurred: Boolean, drift: Boolean) {
    // The cover stands in when there is no backdrop; with neither the dark box is drawn with no
    // art.
    val art = showcase.backdrop(item) ?: showcase.cover(item)
    val phase = rememberLoopPhase(16000, 240, true, drift).value
    // Crossfade is keyed on the bitmap, so changing the selection fades between the two arts over
    // 420 ms.
    Crossfade(art, Modifier.fillMaxSize(), tween(420), label = "showcase-art") { bitmap ->
        Box(Modifier.fillMaxSize().background(Color(0xFF101318))) {
            if (bitmap != null) {
                Canvas(
                    Modifier
                        .fillMaxSize()
                        .then(if (blurred) Modifier.blur(18.dp) else Modifier)
                        .graphicsLayer {
                            // Scale is 1.06 plus 0.06 per unit of phase and the shift is 4% of the
                            // width per unit around 0.5: phase 0 gives 1.06 and -2% of the width,
                            // phase 1 gives 1.12 and +2%.
                            val scale = 0.06F * phase + 1.06F
                            scaleX = scale
                            scaleY = scale
                            translationX = (phase - 0.5F) * size.width * 0.04F
                        }
                ) {
                    drawCropped(bitmap, if (blurred) 0.45F else 0.1F)
                }
            }
        }
    }
}

/** Name of [item], with its facts below when [showFacts] is on. [onArt]
 * switches to white text for use over artwork. */
@Composable
private fun <T> ShowcaseTitle(
    showcase: LibraryShowcase<T>,
    item: T,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier,
    centered: Boolean,
    onArt: Boolean = false,
    showFacts: Boolean = true,
) {
    // The label takes up to two lines and each fact a single line.
    val game = showcase.game(item)
    val color = if (onArt) Color.White else OptionColors.onBackdrop
    val shadow = if (onArt) Color.Black.copy(alpha = 0.6F) else OptionColors.onBackdropShadow
    Column(
        modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        GbaText(game.label, color, shadow, m, maxLines = 2)
        if (showFacts) {
            for (fact in showcase.facts(item)) {
                GbaText(fact, color, shadow, small, maxLines = 1)
            }
        }
    }
}
