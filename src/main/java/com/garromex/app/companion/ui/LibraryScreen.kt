/*
 * Composes the library screen: the outer frame with its section rail or top bar, the header icon
 * buttons, the scrolling grid or list of games, and the rows, tiles, covers, icons and dropdown
 * menu that entries use. LibraryScreen hands state and actions to LibraryFrame, which picks a rail
 * or ribbon layout by window width and hosts the body built by LibraryScreenLambda13.
 * LibraryCollection then lays entries out through the item composable the caller passes. Shared
 * behaviour travels through composition locals rather than parameters: LocalKeyDriven turns off
 * focusability, LocalListSegment switches LibraryCard to segmented drawing, LocalEdgeInsets feeds
 * side padding, and LibraryRowScale rescales density for a whole row. Card clicks store
 * FocusJump.from before their action runs, and the sort button marks focus.headerAttached while it
 * is composed.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package com.garromex.app.companion.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.garromex.app.companion.LibraryActions
import com.garromex.app.companion.LibraryLayout
import com.garromex.app.companion.LibrarySection
import com.garromex.app.companion.LibrarySizes
import com.garromex.app.companion.LightCompanion
import com.garromex.app.companion.data.RomCategory
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.CustomLook
import com.garromex.app.companion.ui.theme.MenuBarPlace
import com.garromex.app.companion.ui.theme.gbaFocusRing
import com.garromex.app.companion.ui.theme.pixelFontFamily
import kotlin.math.roundToInt

/**
 * When true, rows in this subtree are not focusable (see [keyDrivenFocus]).
 */
val LocalKeyDriven: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Makes the modified node unfocusable while [LocalKeyDriven] is true. */
@Composable
fun Modifier.keyDrivenFocus(): Modifier =
    if (LocalKeyDriven.current) this.focusProperties { canFocus = false } else this

/**
 * Maps a game's cloud state to the text and colour of its badge; NONE yields null, so callers skip
 * both the badge and its spacer. This when is an expression with no else branch, so adding a
 * LibraryCloud value fails to compile until it gets a branch here.
 */
@Composable
private fun cloudTag(cloud: LibraryCloud): Pair<String, Color>? = when (cloud) {
    LibraryCloud.CONFLICT -> tk("CONFLICT") to OptionColors.value
    LibraryCloud.WAITING -> tk("NOT SYNCED") to OptionColors.muted
    LibraryCloud.NONE -> null
}

/**
 * A library row card: drawn as a segmented list row when inside a [LocalListSegment]
 * (and the modern view is off), otherwise as an option-list window.
 */
@Composable
private fun LibraryCard(
    selected: Boolean,
    metrics: GbaTextMetrics,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    /** Supplies the focus target when moving up; null keeps the default. */
    upRequester: () -> FocusRequester? = { null },
    /** Paints the card as if it were focused. */
    highlighted: Boolean = false,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // One interaction source feeds both collectIsFocusedAsState and combinedClickable below, so
    // the focus read here is the clickable's own focus; the requester is attached only in the
    // window form further down.
    val interaction = remember { MutableInteractionSource() }
    val requester = remember { FocusRequester() }
    // Real focus and the highlighted flag are merged, so a highlighted card draws the focus ring
    // and the selected fill even while focus is elsewhere.
    val focused = (interaction.collectIsFocusedAsState().value || highlighted)
    val segment = LocalListSegment.current
    // Segmented form, taken only when a LocalListSegment is provided and modernView is false; it
    // draws its own layered box and divider instead of using OptionListWindow, then returns early.
    if (segment != null && !modernView) {
        val u = metrics.u
        val layers = OptionColors.listLayers
        // margin is the summed width of every frame layer in multiples of metrics.u; with two
        // layers of width 1 it is 2, which gives outer content padding of u * 4 and a divider
        // inset of 4 * ru pixels.
        val margin = layers.sumOf { it.second }
        // The focus ring shape uses 2 units, the same radius passed to drawLayeredBox below, so
        // ring and box corners agree.
        val shape = PixelRoundedShape(u * 2)
        Box(
            modifier
                .gbaFocusRing(focused, shape)
                .focusProperties { upRequester()?.let { up = it } }
                .keyDrivenFocus()
                .drawBehind {
                    // Units become pixels only inside the draw block, where density is known; the
                    // layer list is converted with inPx into the outer frame drawn by
                    // drawLayeredBox.
                    val ru = u.toPx()
                    val outer = layers.inPx(ru)
                    drawLayeredBox(
                        outer,
                        fill = when {
                            // Fill precedence: selected or focused wins, then odd segment indexes
                            // take the stripe tint if the style defines one, and even indexes or a
                            // missing stripe fall back to listFill; index 3 with no stripe
                            // therefore gets listFill.
                            selected || focused -> OptionColors.rowSelected
                            // Odd rows use the style's stripe tint when there is one.
                            segment.index % 2 == 1 ->
                                OptionColors.style?.stripe?.let { OptionColors.tint(it) }
                                    ?: OptionColors.listFill
                            else -> OptionColors.listFill
                        },
                        radius = 2f * ru,
                    )
                    // Divider line along the bottom of every row except the segment's last.
                    if (!segment.last) {
                        // The divider is one unit tall, sits on the row's bottom pixel line, and
                        // is inset by margin + 2 units on each side, the same inset as the start
                        // and end content padding.
                        val inset = (margin + 2) * ru
                        drawRect(
                            color = OptionColors.divider,
                            topLeft = Offset(inset, size.height - ru),
                            size = Size(size.width - 2f * inset, ru),
                        )
                    }
                }
                .combinedClickable(
                    interactionSource = interaction,
                    indication = null,
                    onLongClick = onLongClick,
                    onClick = onClick,
                )
                // Outer edges pad clear of the frame layers; seams between rows use 4 units.
                .padding(
                    start = u * (margin + 2),
                    top = u * if (segment.first) margin + 2 else 4,
                    end = u * (margin + 2),
                    bottom = u * if (segment.last) margin + 2 else 4,
                ),
        ) { content() }
        // The early return keeps the window form below from also composing for segmented rows.
        return
    }
    // Window form: OptionListWindow gets the fill colour directly, and both click paths store this
    // card's requester in FocusJump.from before the action, which the segmented form does not do.
    OptionListWindow(
        metrics,
        modifier
            .gbaFocusRing(focused, PixelRoundedShape(metrics.u * 2))
            .focusProperties { upRequester()?.let { up = it } }
            .keyDrivenFocus()
            .focusRequester(requester)
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                // Record this row as the jump origin before running the action.
                onLongClick = onLongClick?.let { long -> {
                    FocusJump.from = requester
                    long()
                } },
                onClick = {
                    FocusJump.from = requester
                    onClick()
                },
            ),
        if (selected || focused) OptionColors.rowSelected else OptionColors.listFill,
    ) { content() }
}

/**
 * Draws the star at a square size with its own content description, so accessibility services
 * announce it even though it is only an icon.
 */
@Composable
private fun LibraryFavoriteStar(iconSize: Dp) {
    PixelIcon(
        PixelIcons.star,
        OptionColors.favorite,
        Modifier.size(iconSize).semantics { contentDescription = tr("Favorite") },
    )
}

/**
 * Row layout of one game: the cover is drawn at the top-left of a full-width box and the text Row
 * is padded past it, so cover and text share one box instead of sitting side by side in a Row. The
 * caller supplies the cover and menu; the card's selection follows playing, and focused only
 * paints the highlight. Which badges and meta text appear depends on the measured title width and
 * the compactMeta flag computed below.
 */
@Composable
fun LibraryRomRow(
    game: LibraryGame,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    playing: Boolean = game.playing,
    focused: Boolean = false,
    focusRequester: () -> FocusRequester? = { null },
    path: String = game.path,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    cover: @Composable (Modifier) -> Unit,
    menu: @Composable () -> Unit,
) {
    val label = game.label
    val hasSave = game.hasSave
    val favorite = game.favorite
    val isPlaying = game.playing
    val isNew = game.isNew
    val shortScreen = LocalShortScreen.current
    LibraryCard(
        selected = playing,
        metrics = m,
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = label },
        onLongClick = onLongClick,
        upRequester = focusRequester,
        highlighted = focused,
        onClick = onClick,
        content = {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Compact meta is forced on short screens and on rows under 360dp wide; for
                // example a 340dp row on a normal screen is compact.
                val compactMeta = shortScreen || maxWidth < 360.dp
                // Each size has a short-screen variant: icon 20 against 22dp, cover 58 against
                // 72dp, trailing marker space 26 against 28dp.
                val iconSize = if (shortScreen) 20.dp else 22.dp
                val coverSize = if (shortScreen) 58.dp else 72.dp
                val markerSize = if (shortScreen) 26.dp else 28.dp
                // The save indicator shows only when the title, measured in these metrics, fits in
                // 72% of the row: with maxWidth 300dp the limit is 216dp, so a 200dp title passes
                // and a 230dp title does not. Long titles thus give up the indicator for room.
                val showSaveIndicator = m.widthOf(label) <= maxWidth * 0.72f
                // The inline star appears only when the indicator is hidden and meta is not
                // compact, because with the indicator the star is drawn beside the S mark instead;
                // a favourite on a compact row with a long title shows no star.
                val showFavoriteInline = favorite && !compactMeta && !showSaveIndicator
                val showGlanceables = showSaveIndicator || favorite
                // The cover sits at the box's top-left with small offsets; the Row below starts
                // after coverSize plus 10 or 12dp, e.g. 72 + 12 = 84dp on a normal screen, and
                // stops markerSize short of the end.
                cover(
                    Modifier
                        .padding(start = if (shortScreen) 5.dp else 6.dp, top = if (shortScreen) 4.dp else 5.dp)
                        .size(coverSize),
                )
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = coverSize + (if (shortScreen) 10.dp else 12.dp), end = markerSize),
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The title takes the width the badge leaves and scrolls with
                            // basicMarquee when it does not fit on its one line.
                            GbaText(
                                label,
                                modifier = Modifier.weight(1f).basicMarquee(),
                                color = OptionColors.label,
                                metrics = m,
                                scale = 1,
                                lineHeight = m.lineHeight,
                                firstLineTopPadding = 0.dp,
                                maxLines = 1,
                            )
                            // A NEW badge takes the slot after the title in preference to the
                            // inline star.
                            if (isNew) {
                                Spacer(Modifier.width(6.dp))
                                LibraryNewBadge(shortScreen = compactMeta)
                            } else if (showFavoriteInline) {
                                Spacer(Modifier.width(6.dp))
                                LibraryFavoriteStar(iconSize = iconSize)
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The when draws at most one save badge: always while playing with a
                            // save, otherwise only when the indicator is shown on a non-compact
                            // row.
                            when {
                                hasSave && isPlaying -> LibSaveBadge()
                                hasSave && showSaveIndicator && !compactMeta -> LibSaveBadge()
                            }
                            // When the indicator is hidden on a compact row, nothing follows the
                            // badge on this line; otherwise it shows the indicator group or the
                            // extension and file name.
                            if (showSaveIndicator || !compactMeta) {
                                if (showSaveIndicator) {
                                    // Status text needs a playing game or a save; playing takes
                                    // precedence, so a playing game with a save shows the SAVING
                                    // NOW string.
                                    if (isPlaying || hasSave) {
                                        GbaText(
                                            text = (if (isPlaying) tr("SAVING NOW") else tr("SAVE AVAILABLE"))
                                                .uppercase(),
                                            color = OptionColors.muted,
                                            metrics = m,
                                            scale = 1,
                                            lineHeight = m.lineHeight,
                                            firstLineTopPadding = 0.dp,
                                            uppercase = true,
                                            maxLines = 1,
                                        )
                                        // The 4dp gap before the glanceable marks is added only on
                                        // short screens.
                                        if (showGlanceables && shortScreen) {
                                            Spacer(Modifier.width(4.dp))
                                        }
                                    }
                                    // The S mark is text inside a one-unit rectangular border; the
                                    // star follows it only for favourites, so both marks share the
                                    // line when the indicator is shown.
                                    if (showGlanceables) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            if (showSaveIndicator) {
                                                GbaText(
                                                    text = "S",
                                                    color = OptionColors.label,
                                                    metrics = m,
                                                    scale = 1,
                                                    lineHeight = m.lineHeight,
                                                    firstLineTopPadding = 0.dp,
                                                    modifier = Modifier.border(
                                                        m.u,
                                                        OptionColors.label,
                                                        RectangleShape,
                                                    ).padding(horizontal = 4.dp, vertical = 1.dp),
                                                )
                                            }
                                            if (favorite && showSaveIndicator) {
                                                Spacer(Modifier.width(4.dp))
                                                LibraryFavoriteStar(iconSize)
                                            }
                                        }
                                    }
                                } else if (compactMeta) {
                                    GbaText(
                                        text = path.substringAfterLast(".").uppercase(),
                                        color = OptionColors.muted,
                                        metrics = small,
                                        modifier = Modifier.weight(1f),
                                        scale = 1,
                                        lineHeight = small.lineHeight,
                                        firstLineTopPadding = 0.dp,
                                        maxLines = 1,
                                    )
                                } else {
                                    // Extension, slash and file name for wide rows without the
                                    // indicator. substringAfterLast returns the whole string when
                                    // the delimiter is missing, so roms/Game.gba gives GBA, while
                                    // a path with no dot shows the whole path uppercased.
                                    GbaText(
                                        text = path.substringAfterLast(".").uppercase(),
                                        color = OptionColors.muted,
                                        metrics = small,
                                        scale = 1,
                                        lineHeight = small.lineHeight,
                                        firstLineTopPadding = 0.dp,
                                        maxLines = 1,
                                    )
                                    GbaText(
                                        text = " / ",
                                        color = OptionColors.muted,
                                        metrics = small,
                                        scale = 1,
                                        lineHeight = small.lineHeight,
                                        firstLineTopPadding = 0.dp,
                                        maxLines = 1,
                                    )
                                    // Only the file name is ellipsized, and it takes the leftover
                                    // width through its weight, so the extension and separator
                                    // stay fully visible.
                                    Text(
                                        text = game.path.substringAfterLast('/'),
                                        color = OptionColors.muted,
                                        style = gbaTextStyle(pixelFontFamily(), small),
                                        modifier = Modifier.weight(1f),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                    // The menu comes after the text column inside the padded Row, which ends
                    // markerSize before the row's edge.
                    menu()
                }
            }
        },
    )
}

/** Bundled icons for the library screen. */
internal object LibraryIcons {
    /**
     * Each icon has a 24 by 24 viewport at 24dp and is built once when the object is first used.
     * Under EvenOdd a closed subpath inside another cuts a hole, so the inner rectangle here
     * hollows out the tabbed outline.
     */
    val folder = ImageVector.Builder("LibraryFolder", 24.dp, 24.dp, 24f, 24f).apply {
        path(
            fill = SolidColor(Color.Black),
            pathFillType = PathFillType.EvenOdd,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            moveTo(3f, 5f); horizontalLineTo(8.8f); lineTo(11f, 7.4f); horizontalLineTo(20f)
            verticalLineTo(18f); horizontalLineTo(3f); close()
            moveTo(4.2f, 9.6f); verticalLineTo(16.8f); horizontalLineTo(18.8f); verticalLineTo(9.6f); close()
        }
    }.build()

    /**
     * Each circle is two arcToRelative half-turns, down 11.6 and back up, giving radius 5.8 around
     * (10, 10); the inner radius 3.9 circle becomes a hole under EvenOdd, leaving a ring, and the
     * final quad from (15.4, 14.4) is the handle.
     */
    val magnifier = ImageVector.Builder("LibrarySearch", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(10f, 4.2f); arcToRelative(5.8f, 5.8f, 0f, true, true, 0f, 11.6f); arcToRelative(5.8f, 5.8f, 0f, true, true, 0f, -11.6f); close()
            moveTo(10f, 6.1f); arcToRelative(3.9f, 3.9f, 0f, true, false, 0f, 7.8f); arcToRelative(3.9f, 3.9f, 0f, true, false, 0f, -7.8f); close()
            moveTo(15.4f, 14.4f); lineTo(20.2f, 19.2f); lineTo(18.9f, 20.5f); lineTo(14.1f, 15.7f); close()
        }
    }.build()

    /**
     * This path uses the default fill rule, so every subpath is solid: a down arrow on the left
     * and three bars starting at x 11, of widths 12, 8 and 4.
     */
    val sort = ImageVector.Builder("LibrarySort", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black)) {
            moveTo(5f, 3.5f); horizontalLineTo(7.2f); verticalLineTo(16f); lineTo(9.8f, 13.4f); lineTo(11.4f, 15f)
            lineTo(6.1f, 20.3f); lineTo(0.8f, 15f); lineTo(2.4f, 13.4f); lineTo(5f, 16f); verticalLineTo(3.5f); close()
            moveTo(11f, 5f); horizontalLineTo(23f); verticalLineTo(7f); horizontalLineTo(11f); close()
            moveTo(11f, 9f); horizontalLineTo(19f); verticalLineTo(11f); horizontalLineTo(11f); close()
            moveTo(11f, 13f); horizontalLineTo(15f); verticalLineTo(15f); horizontalLineTo(11f); close()
        }
    }.build()

    /**
     * The inner funnel traced inside the outer one is cut out by EvenOdd, leaving an outline.
     */
    val filter = ImageVector.Builder("LibraryFilter", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(3f, 5f); horizontalLineTo(21f); lineTo(14.2f, 12.8f); verticalLineTo(19.2f); lineTo(9.8f, 21f); verticalLineTo(12.8f); close()
            moveTo(6.8f, 7.1f); lineTo(10.8f, 11.5f); verticalLineTo(18f); lineTo(13.2f, 16.9f); verticalLineTo(11.5f); lineTo(17.2f, 7.1f); close()
        }
    }.build()

    /**
     * Outer body with a cut top-right corner; under EvenOdd the two inner subpaths become openings
     * in it, the lower one spanning y 12 to 19.
     */
    val save = ImageVector.Builder("LibrarySave", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(4f, 3f); horizontalLineTo(17.2f); lineTo(21f, 6.8f); verticalLineTo(21f); horizontalLineTo(4f); close()
            moveTo(6f, 5f); verticalLineTo(10f); horizontalLineTo(18f); verticalLineTo(5f); horizontalLineTo(17.2f); lineTo(18.2f, 6f)
            verticalLineTo(9.1f); horizontalLineTo(9f); verticalLineTo(6f); horizontalLineTo(6f); close()
            moveTo(7.2f, 12f); horizontalLineTo(16.8f); verticalLineTo(19f); horizontalLineTo(7.2f); close()
        }
    }.build()

    /**
     * Ring of outer radius 8.8 and inner 6.9 around (12, 12), built like the magnifier's, with the
     * hands as one solid polygon inside the hole.
     */
    val clock = ImageVector.Builder("LibraryClock", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(12f, 3.2f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, 17.6f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, -17.6f); close()
            moveTo(12f, 5.1f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, 13.8f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, -13.8f); close()
            moveTo(10.8f, 7.2f); horizontalLineTo(13.2f); verticalLineTo(12.1f); lineTo(16.7f, 14.2f); lineTo(15.5f, 16.1f); lineTo(10.8f, 13.4f); close()
        }
    }.build()

    /**
     * Three nested rectangles under EvenOdd alternate filled, hole, filled: an outer frame with a
     * solid panel in its middle.
     */
    val rooms = ImageVector.Builder("LibraryRooms", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(2.5f, 5f); horizontalLineTo(21.5f); verticalLineTo(19f); horizontalLineTo(2.5f); close()
            moveTo(4.2f, 6.9f); verticalLineTo(17.1f); horizontalLineTo(19.8f); verticalLineTo(6.9f); close()
            moveTo(6.3f, 9f); horizontalLineTo(17.7f); verticalLineTo(15f); horizontalLineTo(6.3f); close()
        }
    }.build()

    /**
     * Default fill: a baseline from y 18 to 20, with three bars standing on it and reaching up to
     * y 9, 6 and 2.5.
     */
    val stats = ImageVector.Builder("LibraryStats", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black)) {
            moveTo(4f, 18f); horizontalLineTo(20f); verticalLineTo(20f); horizontalLineTo(4f); close()
            moveTo(5f, 9f); horizontalLineTo(8f); verticalLineTo(18f); horizontalLineTo(5f); close()
            moveTo(10.5f, 6f); horizontalLineTo(13.5f); verticalLineTo(18f); horizontalLineTo(10.5f); close()
            moveTo(16f, 2.5f); horizontalLineTo(19f); verticalLineTo(18f); horizontalLineTo(16f); close()
        }
    }.build()

    /**
     * Ten subpaths under EvenOdd; the last two circles around (12, 12), radii 4.8 and 3, leave a
     * ring, and the small triangles and rectangles are placed around it, with the first subpath
     * forming the outer shape.
     */
    val preferences = ImageVector.Builder("LibraryPreferences", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(11f, 2f); horizontalLineTo(13f); lineTo(13.5f, 4.1f); arcToRelative(7.8f, 7.8f, 0f, true, true, -3f, 0f); close()
            moveTo(5.8f, 5.2f); lineTo(8f, 6.4f); lineTo(6.4f, 8f); close()
            moveTo(18.2f, 5.2f); lineTo(16f, 6.4f); lineTo(17.6f, 8f); close()
            moveTo(4f, 11f); horizontalLineTo(7f); verticalLineTo(13f); horizontalLineTo(4f); close()
            moveTo(17f, 11f); horizontalLineTo(20f); verticalLineTo(13f); horizontalLineTo(17f); close()
            moveTo(6.4f, 16f); lineTo(8f, 17.6f); lineTo(5.8f, 18.8f); close()
            moveTo(17.6f, 16f); lineTo(16f, 17.6f); lineTo(18.2f, 18.8f); close()
            moveTo(9f, 18.3f); horizontalLineTo(15f); verticalLineTo(20f); horizontalLineTo(9f); close()
            moveTo(12f, 7.2f); arcToRelative(4.8f, 4.8f, 0f, true, true, 0f, 9.6f); arcToRelative(4.8f, 4.8f, 0f, true, true, 0f, -9.6f); close()
            moveTo(12f, 9f); arcToRelative(3f, 3f, 0f, true, false, 0f, 6f); arcToRelative(3f, 3f, 0f, true, false, 0f, -6f); close()
        }
    }.build()

    /**
     * The same ring as the clock, with a solid bar across its middle from x 6.2 to 17.8.
     */
    val selectionOff = ImageVector.Builder("LibrarySelectionOff", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(12f, 3.2f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, 17.6f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, -17.6f); close()
            moveTo(12f, 5.1f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, 13.8f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, -13.8f); close()
            moveTo(6.2f, 10.9f); horizontalLineTo(17.8f); verticalLineTo(13.1f); horizontalLineTo(6.2f); close()
        }
    }.build()

    /**
     * The same ring with a check-mark polygon inside its hole.
     */
    val selectionAll = ImageVector.Builder("LibrarySelectionAll", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(12f, 3.2f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, 17.6f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, -17.6f); close()
            moveTo(12f, 5.1f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, 13.8f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, -13.8f); close()
            moveTo(10.7f, 15.6f); lineTo(6.8f, 11.7f); lineTo(8.2f, 10.3f); lineTo(10.7f, 12.8f); lineTo(15.8f, 7.7f)
            lineTo(17.2f, 9.1f); close()
        }
    }.build()

    val selectionAllWithCheck = ImageVector.Builder("LibrarySelectionAllWithCheck", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(12f, 3.2f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, 17.6f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, -17.6f); close()
            moveTo(12f, 5.1f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, 13.8f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, -13.8f); close()
            moveTo(10.7f, 15.6f); lineTo(6.8f, 11.7f); lineTo(8.2f, 10.3f); lineTo(10.7f, 12.8f); lineTo(15.8f, 7.7f)
            lineTo(17.2f, 9.1f); close()
        }
    }.build()

    /**
     * Just the ring, with nothing inside.
     */
    val selectionUnchecked = ImageVector.Builder("LibrarySelectionUnchecked", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(12f, 3.2f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, 17.6f); arcToRelative(8.8f, 8.8f, 0f, true, true, 0f, -17.6f); close()
            moveTo(12f, 5.1f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, 13.8f); arcToRelative(6.9f, 6.9f, 0f, true, false, 0f, -13.8f); close()
        }
    }.build()

    /** Small diamond glyph. */
    val platform = ImageVector.Builder("LibraryPlatform", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black)) {
            moveTo(12f, 3.8f); lineTo(20.2f, 12f); lineTo(12f, 20.2f); lineTo(3.8f, 12f); close()
        }
    }.build()

    /** Four tiles: the grid view. */
    val gridView = ImageVector.Builder("LibraryGridView", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black)) {
            moveTo(4f, 4f); horizontalLineTo(11f); verticalLineTo(11f); horizontalLineTo(4f); close()
            moveTo(13f, 4f); horizontalLineTo(20f); verticalLineTo(11f); horizontalLineTo(13f); close()
            moveTo(4f, 13f); horizontalLineTo(11f); verticalLineTo(20f); horizontalLineTo(4f); close()
            moveTo(13f, 13f); horizontalLineTo(20f); verticalLineTo(20f); horizontalLineTo(13f); close()
        }
    }.build()

    /** Three rows, each a square mark and a bar: the list view. */
    val viewList = ImageVector.Builder("LibraryViewList", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black)) {
            // Tops 5, 10.5 and 16 with 3-unit-high shapes leave 2.5-unit gaps; each pass adds a
            // 3-unit square at x 3 and a bar from x 8 to 21.
            for (top in listOf(5f, 10.5f, 16f)) {
                moveTo(3f, top); horizontalLineTo(6f); verticalLineTo(top + 3f); horizontalLineTo(3f); close()
                moveTo(8f, top); horizontalLineTo(21f); verticalLineTo(top + 3f); horizontalLineTo(8f); close()
            }
        }
    }.build()

    /** A ring around a question mark. */
    val helpOutline = ImageVector.Builder("LibraryHelpOutline", 24.dp, 24.dp, 24f, 24f).apply {
        // The ring uses EvenOdd; the question mark is a second path with the default rule, so it
        // stays solid inside the ring's hole.
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(12f, 2.5f); arcToRelative(9.5f, 9.5f, 0f, true, true, 0f, 19f); arcToRelative(9.5f, 9.5f, 0f, true, true, 0f, -19f); close()
            moveTo(12f, 4.4f); arcToRelative(7.6f, 7.6f, 0f, true, false, 0f, 15.2f); arcToRelative(7.6f, 7.6f, 0f, true, false, 0f, -15.2f); close()
        }
        path(fill = SolidColor(Color.Black)) {
            moveTo(8.6f, 9.6f); horizontalLineTo(10.5f); verticalLineTo(8.6f); horizontalLineTo(13.5f); verticalLineTo(10.6f)
            horizontalLineTo(11f); verticalLineTo(14f); horizontalLineTo(13f); verticalLineTo(12.4f); horizontalLineTo(15.4f)
            verticalLineTo(6.8f); horizontalLineTo(8.6f); close()
            moveTo(11f, 15.4f); horizontalLineTo(13f); verticalLineTo(17.4f); horizontalLineTo(11f); close()
        }
    }.build()

    /** A game pad: the generic cover of a game with no art. */
    val videogameAsset = ImageVector.Builder("LibraryVideogameAsset", 24.dp, 24.dp, 24f, 24f).apply {
        // The body rectangle is filled, and the cross and both buttons, as later subpaths, are cut
        // out of it by EvenOdd.
        path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, strokeLineJoin = StrokeJoin.Round) {
            moveTo(2f, 8f); horizontalLineTo(22f); verticalLineTo(17f); horizontalLineTo(2f); close()
            // The cross of the pad, cut out of the body.
            moveTo(6f, 10f); horizontalLineTo(8f); verticalLineTo(11.5f); horizontalLineTo(9.5f); verticalLineTo(13.5f)
            horizontalLineTo(8f); verticalLineTo(15f); horizontalLineTo(6f); verticalLineTo(13.5f); horizontalLineTo(4.5f)
            verticalLineTo(11.5f); horizontalLineTo(6f); close()
            // The two buttons.
            moveTo(15f, 13f); horizontalLineTo(17f); verticalLineTo(15f); horizontalLineTo(15f); close()
            moveTo(18f, 10f); horizontalLineTo(20f); verticalLineTo(12f); horizontalLineTo(18f); close()
        }
    }.build()
}

/** One library entry: leading art, the title with its status badges, an optional subtitle and trailing content. */
@Composable
private fun LibraryRomRow(
    game: LibraryGame,
    title: String,
    subtitle: String?,
    compact: Boolean,
    favorite: Boolean,
    hasSave: Boolean,
    playing: Boolean,
    isNew: Boolean,
    metrics: GbaTextMetrics,
    smallMetrics: GbaTextMetrics,
    leading: @Composable (Modifier) -> Unit,
    trailing: @Composable () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Leading art is 32dp tall on compact rows and 56dp otherwise; the spacer after it is 4 or
        // 6 units of metrics.u.
        leading(Modifier.height(if (compact) 32.dp else 56.dp))
        Spacer(Modifier.width(metrics.u * (if (compact) 4 else 6)))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes all width the badges leave; badges follow in a fixed order
                // (favourite, save icon, PLAYING, NEW, cloud tag, then one support badge), each
                // preceded by a 4-unit spacer.
                GbaText(title, OptionColors.label, OptionColors.labelShadow, metrics, Modifier.weight(1f))
                if (favorite) {
                    Spacer(Modifier.width(metrics.u * 4))
                    // The star and the save icon are sized to the small metrics' line height, so
                    // they match the subtitle text.
                    LibraryFavoriteStar(smallMetrics.lineHeight)
                }
                if (hasSave) {
                    Spacer(Modifier.width(metrics.u * 4))
                    Icon(
                        LibraryIcons.save,
                        tr("Save file exists"),
                        Modifier.size(smallMetrics.lineHeight),
                        tint = OptionColors.label,
                    )
                }
                if (playing) {
                    Spacer(Modifier.width(metrics.u * 4))
                    GbaText(tr("PLAYING"), OptionColors.value, OptionColors.valueShadow, smallMetrics)
                }
                if (isNew) {
                    Spacer(Modifier.width(metrics.u * 4))
                    OptionBadge(tk("NEW"), metrics, color = OptionColors.newBadge)
                }
                // cloudTag returns null for NONE, so in that case neither spacer nor badge is
                // added.
                cloudTag(game.cloud)?.let { (label, color) ->
                    Spacer(Modifier.width(metrics.u * 4))
                    OptionBadge(label, metrics, color = color)
                }
                when {
                    // Branches are checked in order and only the first match draws; both kit kinds
                    // share the kit colour and differ only in the text key, and other support
                    // values draw nothing.
                    game.support == LibrarySupport.BLOCKED -> {
                        Spacer(Modifier.width(metrics.u * 4))
                        OptionBadge(tk("BLOCKED"), metrics, color = LibraryBadgeColors.blocked)
                    }
                    game.support == LibrarySupport.UNSUPPORTED -> {
                        Spacer(Modifier.width(metrics.u * 4))
                        OptionBadge(tk("NOT SUPPORTED"), metrics)
                    }
                    game.support == LibrarySupport.PARTIAL -> {
                        Spacer(Modifier.width(metrics.u * 4))
                        OptionBadge(tk("PARTIALLY SUPPORTED"), metrics, color = OptionColors.muted)
                    }
                    game.support == LibrarySupport.KIT || game.support == LibrarySupport.OFFICIAL_KIT -> {
                        Spacer(Modifier.width(metrics.u * 4))
                        OptionBadge(
                            tk(if (game.support == LibrarySupport.KIT) "KIT" else "OFFICIAL KIT"),
                            metrics,
                            color = LibraryBadgeColors.kit,
                        )
                    }
                    else -> Unit
                }
            }
            // Compact rows hide the subtitle line.
            if (subtitle != null && !compact) {
                GbaText(subtitle, OptionColors.muted, OptionColors.mutedShadow, smallMetrics)
            }
        }
        trailing()
    }
}

/**
 * Grid tile of one game: a cover area at a fixed 0.82 aspect ratio carrying favourite and save
 * marks, then a two-line title box. The outer Box tracks focus anywhere inside it, including the
 * menu composed after the card, and that focus drives the cover border and title colour. playing
 * feeds LibraryCard's highlighted flag and selected its selected flag, so either one paints the
 * card's selected fill.
 */
@Composable
internal fun LibraryRomTile(
    game: LibraryGame,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    playing: Boolean = game.playing,
    selected: Boolean = false,
    focusRequester: () -> FocusRequester? = { null },
    onClick: () -> Unit,
    onMenu: (() -> Unit)? = null,
    cover: @Composable (Modifier) -> Unit,
    menu: @Composable () -> Unit
) {
    val isNew = game.isNew
    val label = game.label
    val hasSave = game.hasSave
    val favorite = game.favorite
    // Tracks whether anything inside the tile holds focus.
    var hasFocus by remember { mutableStateOf(false) }
    Box(
        Modifier.onFocusChanged {
            // hasFocus rather than isFocused is read, so a focused child counts too and the tile
            // stays lit while focus is anywhere inside it.
            hasFocus = it.hasFocus
        },
        contentAlignment = Alignment.TopStart
    ) {
        LibraryCard(
            highlighted = playing,
            metrics = m,
            modifier =
                Modifier.fillMaxWidth()
                    .semantics {
                        contentDescription = label
                    },
            onLongClick = onMenu,
            upRequester = focusRequester,
            selected = selected,
            onClick = onClick
        ) {
            Column {
                // Height follows width: a 150dp-wide tile gets a cover about 183dp tall. Border
                // precedence is focus (3dp) over selected (2dp); otherwise a 0dp stroke.
                Box(
                    Modifier.fillMaxWidth()
                        .aspectRatio(0.82f)
                        .border(
                            if (hasFocus) {
                                BorderStroke(3.dp, GbaMint)
                            } else if (selected) {
                                BorderStroke(2.dp, GbaHotPink)
                            } else {
                                BorderStroke(0.dp, GbaMint)
                            }
                        )
                ) {
                    cover(Modifier.fillMaxSize())
                    // The favourite mark sits in the top-end corner, 3dp in, with a blurred gold
                    // shadow.
                    if (favorite) {
                        Text(
                            GbaChars.GoldStar,
                            fontFamily = FontFamily.Monospace,
                            fontSize = small.fontSize,
                            style =
                                TextStyle(
                                    shadow =
                                        Shadow(
                                            color = Color.Gold,
                                            blurRadius = 6f
                                        )
                                ),
                            modifier =
                                Modifier.align(Alignment.TopEnd)
                                    .padding(top = 3.dp, end = 3.dp)
                        )
                    }
                    // The save mark sits flush in the top-start corner in GbaMint.
                    if (hasSave) {
                        Text(
                            "✦",
                            fontFamily = FontFamily.Monospace,
                            color = GbaMint,
                            fontSize = small.fontSize,
                            modifier =
                                Modifier.align(Alignment.TopStart)
                        )
                    }
                }

                Box(
                    Modifier.fillMaxWidth()
                        .background(GbaDeepPlum)
                        .border(BorderStroke(2.dp, GbaMint))
                        .padding(10.dp)
                ) {
                    // minLines and maxLines both set to 2 give every title box the same height, so
                    // tiles in a grid row line up; clearAndSetSemantics hides this text because
                    // the card already carries the label as its content description.
                    Text(
                        label,
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Monospace,
                        color = if (hasFocus) Color.White else Color.Gray,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        minLines = 2,
                        modifier = Modifier.clearAndSetSemantics {}
                    )
                }
            }
        }
        // The menu is composed last in the Box, so it draws over the card's top-start corner and
        // its focus also sets hasFocus.
        menu()
    }

}

// Content of a rom tile: artwork with favorite/save marks and badges, then the title.
@Composable
private fun libraryRomTileContent(
    game: LibraryGame,
    metrics: GbaTextMetrics,
    highlight: Boolean,
    label: String,
    labelMetrics: GbaTextMetrics,
    artwork: @Composable (Modifier) -> Unit,
    favorite: Boolean,
    hasSave: Boolean,
    isNew: Boolean,
    marqueeState: MutableState<Boolean>
) {
    // Support badge text and colour; values without a branch fall to else and get no badge. Unlike
    // the row, UNSUPPORTED here takes the value colour.
    val slot = when (game.support) {
        LibrarySupport.BLOCKED -> tk("BLOCKED") to LibraryBadgeColors.blocked
        LibrarySupport.UNSUPPORTED -> tk("NOT SUPPORTED") to OptionColors.value
        LibrarySupport.PARTIAL -> tk("PARTIALLY SUPPORTED") to OptionColors.muted
        LibrarySupport.KIT -> tk("KIT") to LibraryBadgeColors.kit
        LibrarySupport.OFFICIAL_KIT -> tk("OFFICIAL KIT") to LibraryBadgeColors.kit
        else -> null
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(contentAlignment = Alignment.TopStart) {
            artwork(Modifier.fillMaxWidth())
            if (favorite || hasSave) {
                // Both marks share one backdrop, shaped with a smooth 4-unit corner under
                // modernView and a pixel-rounded 2-unit corner otherwise.
                val markShape: Shape = if (modernView) RoundedCornerShape(metrics.u * 4)
                    else PixelRoundedShape(metrics.u * 2)
                // Padding before the background offsets the backdrop 3 units from the corner;
                // padding after it is the backdrop's inner margin of 2.5 by 1.5 units.
                Row(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(metrics.u * 3)
                        .background(OptionColors.titleFill.copy(alpha = 0.92f), markShape)
                        .padding(horizontal = metrics.u * 2.5f, vertical = metrics.u * 1.5f),
                    horizontalArrangement = Arrangement.spacedBy(metrics.u * 2),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (favorite) LibraryFavoriteStar(labelMetrics.lineHeight)
                    if (hasSave) Icon(LibraryIcons.save, tr("Save file exists"),
                        Modifier.size(labelMetrics.lineHeight * 0.95f), tint = OptionColors.label)
                }
            }
            val cloud = cloudTag(game.cloud)
            // Badges sit at the bottom-start of the artwork in the order NEW, cloud, support; the
            // row is skipped entirely when none applies.
            if (isNew || slot != null || cloud != null) {
                Row(
                    Modifier.align(Alignment.BottomStart).padding(metrics.u * 3),
                    horizontalArrangement = Arrangement.spacedBy(metrics.u * 2),
                    verticalAlignment = Alignment.Top
                ) {
                    if (isNew) OptionBadge(tk("NEW"), metrics, color = OptionColors.newBadge)
                    cloud?.let { OptionBadge(it.first, metrics, color = it.second) }
                    slot?.let { OptionBadge(it.first, metrics, color = it.second) }
                }
            }
        }
        Spacer(Modifier.height(metrics.u * 3))
        // Scroll the title when highlighted or when the marquee state is set; never in Light mode.
        val marqueeOn = (highlight || marqueeState.value) && !LightCompanion.on
        // The marquee modifier is added only when marqueeOn is true; otherwise the title gets just
        // fillMaxWidth.
        GbaText(label, OptionColors.label, OptionColors.labelShadow, labelMetrics,
            if (marqueeOn) Modifier.fillMaxWidth().titleMarquee()
            else Modifier.fillMaxWidth())
    }
}

// Endless marquee that starts after a 1s delay
private fun Modifier.titleMarquee(): Modifier =
    this.basicMarquee(iterations = Int.MAX_VALUE, initialDelayMillis = 1000)

/**
 * Square cover well: it clips to a pixel-rounded shape of 3 units, fills with imageWell, shows the
 * bitmap, the category art or a fallback icon, then draws a two-layer frame over that content and,
 * when selected, a badge on top.
 */
@Composable
fun LibraryCover(
    bitmap: ImageBitmap?,
    category: RomCategory?,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
) {
    val unit = m.u
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(PixelRoundedShape(3 * unit))
            .background(OptionColors.imageWell)
            .drawWithContent {
                // Content is drawn first, so the frame layers and the badge paint over the image
                // edges; the 3-unit frame radius matches the clip shape.
                drawContent()
                val drawUnit = unit.toPx()
                val clipRadius = 3 * drawUnit
                val dark = OptionColors.frameDark
                val light = OptionColors.frameLight
                // Two layers, each one unit wide, passed in the order frameDark then frameLight.
                drawLayeredFrame(
                    listOf(dark to drawUnit, light to drawUnit),
                    clipRadius,
                )
                if (selected) drawRandomBadge()
            },
        contentAlignment = Alignment.Center,
    ) {
        // Precedence: a loaded bitmap, then art for the category, then a 28dp game pad icon in the
        // muted colour, centred by the Box's contentAlignment.
        when {
            // Crop fills the square and cuts off overflow; FilterQuality.None scales without
            // smoothing, so pixel art keeps sharp edges.
            bitmap != null -> Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.None,
            )
            category != null -> CategoryArt(
                category = category,
                modifier = Modifier.fillMaxSize(),
            )
            else -> Icon(LibraryIcons.videogameAsset, null, Modifier.size(28.dp), tint = OptionColors.muted)
        }
    }
}

/** Outer margin of the library screen; tighter on short screens. */
val libraryMargin: Dp
    /**
     * Reading LocalShortScreen makes this getter composable, so it can only be read during
     * composition: 8dp on short screens, 16dp otherwise.
     */
    @Composable get() = if (LocalShortScreen.current) 8.dp else 16.dp

/** Minimum tile width of the library grid; smaller on short screens. */
val libraryTileMin: Dp
    /**
     * Like libraryMargin, readable only during composition: 112dp on short screens, 150dp
     * otherwise.
     */
    @Composable get() = if (LocalShortScreen.current) 112.dp else 150.dp

/**
 * Arranges the library chrome around the section content: under GbaHeight.CompactBreakpoint a
 * single column with LibraryTopBar above the pane, otherwise a 50dp section rail on the start side
 * and the same column beside it. In both forms the footer is pushed to the bottom, and the header
 * reaches the top bar only when hasHeaderRow is true.
 */
@Composable
fun LibraryFrame(
    section: LibrarySection,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onSection: (LibrarySection) -> Unit,
    modifier: Modifier = Modifier,
    focused: Boolean = false,
    dense: Boolean = false,
    gap: Dp = m.u * 8,
    contentFixed: Boolean = true,
    hasNewVisual: Boolean = false,
    cardContentPadding: Dp = 8.dp,
    hasHeaderRow: Boolean = true,
    aboveRibbon: @Composable () -> Unit = {},
    header: @Composable RowScope.() -> Unit,
    headerEnd: (@Composable RowScope.() -> Unit)? = null,
    footer: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // The rail width is fixed and is also handed to the top bar in the wide form.
        val sideRailWidth = 50.dp
        // pane is shared by both layouts: with contentFixed the content column fills the pane,
        // otherwise it wraps its rows; children are spaced by gap, 8 units by default.
        val pane = @Composable { padding: PaddingValues ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    // Split form fills the pane; list form is intrinsically sized by its rows.
                    .then(if (contentFixed) Modifier.fillMaxSize() else Modifier),
                verticalArrangement = Arrangement.spacedBy(gap),
                content = content,
            )
        }
        when {
            // A 480dp-wide window takes this branch and gets no rail; 600dp and wider gets the
            // rail.
            maxWidth < GbaHeight.CompactBreakpoint -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(gap),
                ) {
                    aboveRibbon()
                    // railWidth null tells the top bar that no rail is present; the header lambda
                    // is replaced by null when hasHeaderRow is false.
                    LibraryTopBar(
                        section = section,
                        metrics = m,
                        uiMetrics = small,
                        focused = focused,
                        dense = dense,
                        selectedSection = section,
                        railWidth = null,
                        toolsCelebrated = hasNewVisual,
                        onSection = onSection,
                        header = header.takeIf { hasHeaderRow },
                        headerEnd = headerEnd,
                    )
                    pane(PaddingValues(horizontal = cardContentPadding))
                }
                // footer comes after the weighted column, so the weight and SpaceBetween keep it
                // at the bottom.
                footer()
            }
            else -> Row(modifier = Modifier.fillMaxSize()) {
                // The rail is a fixed 50dp column filled with listFill, with a vertical line of
                // one metrics.u width drawn on its end edge in labelShadow.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(sideRailWidth)
                        .background(OptionColors.listFill)
                        .drawBehind {
                            drawLine(
                                color = OptionColors.labelShadow,
                                start = androidx.compose.ui.geometry.Offset(size.width, 0f),
                                end = androidx.compose.ui.geometry.Offset(size.width, size.height),
                                strokeWidth = m.u.toPx(),
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    LibrarySectionRail(
                        metrics = m,
                        uiMetrics = small,
                        selected = section,
                        focused = focused,
                        dense = dense,
                        toolsCelebrated = hasNewVisual,
                        onSelected = onSection,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        verticalArrangement = Arrangement.spacedBy(gap),
                    ) {
                        aboveRibbon()
                        // The same top bar as the compact form, but given the rail width.
                        LibraryTopBar(
                            section = section,
                            metrics = m,
                            uiMetrics = small,
                            focused = focused,
                            dense = dense,
                            selectedSection = section,
                            railWidth = sideRailWidth,
                            toolsCelebrated = hasNewVisual,
                            onSection = onSection,
                            header = header.takeIf { hasHeaderRow },
                            headerEnd = headerEnd,
                        )
                        pane(PaddingValues(horizontal = cardContentPadding))
                    }
                    footer()
                }
            }
        }
    }
}

/**
 * Side padding for the library frame, zero unless a caller provides it; libraryFrameContent splits
 * it per side. Being static, a change recomposes everything below the provider.
 */
val LocalEdgeInsets: ProvidableCompositionLocal<PaddingValues> = staticCompositionLocalOf { PaddingValues(0.dp) }

// Lays out the menu bar, header bar and content according to where the menu bar is placed.
@Composable
internal fun BoxWithConstraintsScope.libraryFrameContent(
    setContent: @Composable (() -> Unit),
    section: LibrarySection,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    atEnd: Boolean,
    onPick: (LibrarySection) -> Unit,
    wantsDock: Boolean,
    showNav: Boolean,
    dockContent: @Composable RowScope.() -> Unit,
    dockSmall: @Composable RowScope.() -> Unit,
    dockHeight: Dp,
    libraryContent: @Composable ColumnScope.() -> Unit
){
    // A square window counts as landscape, and the menu bar place is looked up for that
    // orientation, so one setting can put the bar at different edges.
    val landscape = maxWidth >= maxHeight
    val menuBarPlace = CustomLook.menuBarPlace.on(landscape)
    val isMbLeft = menuBarPlace == MenuBarPlace.LEFT
    val isMbRight = menuBarPlace == MenuBarPlace.RIGHT
    val isMbTop = menuBarPlace == MenuBarPlace.TOP
    val isMbBottom = menuBarPlace == MenuBarPlace.BOTTOM

    // Start and end insets resolve through the layout direction, so in right-to-left layouts start
    // is the right edge.
    val edgeInsets = LocalEdgeInsets.current
    val dir = LocalLayoutDirection.current
    val edgeStart = edgeInsets.calculateStartPadding(dir)
    val edgeEnd = edgeInsets.calculateEndPadding(dir)
    val edgeTop = edgeInsets.calculateTopPadding()
    val edgeBottom = edgeInsets.calculateBottomPadding()

    // The backdrop is composed first in this scope, so the Row and setContent draw over it.
    AppBackdrop()

    Row(
        Modifier.fillMaxSize(),
        Arrangement.Start,
        Alignment.Top
    ){
        // A side rail takes its own side's inset plus top and bottom, so the content column beside
        // it must drop that side's inset, which margin does below.
        if (isMbLeft) {
            LibraryNav(
                section, rail = true,
                m, small, atEnd,
                contentPadding = PaddingValues(
                    start = edgeStart, top = edgeTop,
                    end = 0.dp, bottom = edgeBottom),
                onPick = onPick
            )
        }

        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight(),
            Arrangement.Top, Alignment.Start
        ){

            // Drop the edge inset on the side where the menu bar already sits.
            val rightExpand = isMbRight
            val leftExpand = isMbLeft
            // Example: a left rail with edgeStart 24dp and edgeEnd 16dp gives a margin of 0dp at
            // the start and 16dp at the end.
            val margin = PaddingValues(
                start = if (leftExpand) 0.dp else edgeStart,
                end = if (rightExpand) 0.dp else edgeEnd
            )

            // The header bar takes the top inset itself, and its title is empty when showNav is
            // set.
            if (wantsDock) {
                LibraryHeaderBar(
                    title = if (showNav) "" else "POK\u00e9DAISY",
                    m = m,
                    trailing = dockContent,
                    endActions = dockSmall,
                    contentPadding = PaddingValues(
                        start = margin.calculateStartPadding(dir),
                        top = edgeTop,
                        end = margin.calculateEndPadding(dir)
                    ),
                )
            }

            // Optional top menu bar
            if (isMbTop) {
                // When the header bar is present it has already taken the top inset, so the top
                // menu bar starts at 0dp.
                val topExpand = wantsDock
                LibraryNav(
                    section, rail = false,
                    m, small, atEnd,
                    contentPadding = PaddingValues(
                        start = margin.calculateStartPadding(dir),
                        top = if (topExpand) 0.dp else edgeTop,
                        end = margin.calculateEndPadding(dir),
                        bottom = 0.dp
                    ),
                    onPick = onPick
                )
            }

            // Leave room under the header bar for the dock.
            if (wantsDock) Spacer(Modifier.height(dockHeight))

            // The content column takes the top inset only if neither the header bar nor a top bar
            // took it, and the bottom inset unless a bottom bar takes it, so each inset is applied
            // once.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(margin)
                    .padding(
                        top = if (wantsDock || isMbTop) 0.dp else edgeTop,
                        bottom = if (isMbBottom) 0.dp else edgeBottom
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                libraryContent()
            }

            // Optional bottom menu bar
            if (isMbBottom) {
                LibraryNav(
                    section, rail = false,
                    m, small, atEnd,
                    contentPadding = PaddingValues(
                        start = margin.calculateStartPadding(dir),
                        top = 0.dp,
                        end = margin.calculateEndPadding(dir),
                        bottom = edgeBottom
                    ),
                    onPick = onPick
                )
            }
        }

        // Mirror of the left rail: end, top and bottom insets, with start 0.
        if (isMbRight) {
            LibraryNav(
                section, rail = true,
                m, small, atEnd,
                contentPadding = PaddingValues(
                    start = 0.dp, top = edgeTop,
                    end = edgeEnd, bottom = edgeBottom),
                onPick = onPick
            )
        }


    }

    // setContent is composed after the Row, so it draws over the whole frame.
    setContent()

}

/**
 * Transparent top app bar with a pixel-font title in the header ink, an optional leading icon and
 * trailing actions. It pads itself below the status bar and then by contentPadding, so callers
 * pass only the extra insets they need.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryHeaderBar(
  title: String,
  m: GbaTextMetrics,
  modifier: Modifier = Modifier,
  onBack: (() -> Unit)? = null,
  showBack: Boolean = true,
  startNavIcon: (@Composable () -> Unit)? = null,
  trailing: (@Composable RowScope.() -> Unit)? = null,
  contentPadding: PaddingValues = PaddingValues(0.dp),
  endActions: @Composable RowScope.() -> Unit = { Spacer(Modifier.width(8.dp)) },
) {
  KeepCaps {
    // The status bar height comes from WindowInsets and is applied before contentPadding, so a
    // caller's top padding is added below the status bar.
    val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Both container colours are transparent, so scrolling never paints a bar over the backdrop.
    // Title sizes follow the metrics: with u of 2dp, scaledSp gives 16sp text on a 20sp line.
    TopAppBar(
      colors =
        TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent, scrolledContainerColor = Color.Transparent)
    ,
      title = {
        Text(
          text = title,
          color = IveWhiteBright,
          style =
            LocalTextStyle.current.copy(
              fontFamily = PressStart2P,
              fontSize = m.scaledSp(8f),
              lineHeight = m.scaledSp(10f),
              letterSpacing = 0.1f.sp,
            )
        ,
        )
      },
      navigationIcon = {
        // A custom leading icon wins over the default back button.
        if (startNavIcon != null) {
          startNavIcon()
        } else if (showBack && onBack != null) {
          // The back button needs both showBack and a non-null onBack; otherwise the slot stays
          // empty.
          IconButton(onClick = onBack) {
            Icon(
              Icons.AutoMirrored.Filled.ArrowBack,
              contentDescription = "Back",
              tint = IveWhiteBright,
            )
          }
        }
      },
      actions = {
        trailing?.invoke(this)
        endActions()
      },
      modifier = modifier.fillMaxWidth().padding(top = statusBarHeight).padding(contentPadding),
    )
  }
}

/**
 * One row of the library game menu. Danger items use the value colours
 * instead of the label colours; by default every second row is striped.
 * Clicking dismisses the menu, then runs the item's action.
 */
@Composable
internal fun libraryGameMenuItem(
    list: List<LibraryMenuItem>,
    onClick: () -> Unit,
    metrics: GbaTextMetrics,
    item: LibraryMenuItem,
    stripe: Boolean = list.indexOf(item) % 2 == 1
) {
    // Danger entries switch both text and icon to the value colours. The default stripe uses
    // indexOf, which compares by equality and returns the first match, so equal items share one
    // stripe state.
    val labelColor = if (item.danger) OptionColors.value else OptionColors.label
    // Entries are at least 52dp tall and 240dp wide, and the stripe background is added only when
    // stripe is set; the dismiss callback runs before the item's own action.
    DropdownMenuItem(
        modifier = Modifier
            .heightIn(min = 52.dp)
            .widthIn(min = 240.dp)
            .then(if (stripe) Modifier.background(OptionColors.rowStripe) else Modifier),
        onClick = {
            onClick()
            item.onClick()
        },
        leadingIcon = {
            val pixel = item.pixel
            if (pixel != null) PixelIcon(pixel, labelColor, Modifier.size(24.dp))
            else Icon(item.icon, contentDescription = null, tint = labelColor)
        },
        trailingIcon = null,
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Text uses freshly remembered metrics at scale 1 and the badge at 0.85; the
                // metrics argument only sets the badge's 4-unit start gap.
                GbaText(
                    item.label, labelColor,
                    if (item.danger) OptionColors.valueShadow else OptionColors.labelShadow,
                    rememberGbaTextMetrics(1f)
                )
                item.badge?.let { text ->
                    OptionBadge(
                        text = text,
                        m = rememberGbaTextMetrics(0.85f),
                        modifier = Modifier.padding(start = metrics.u * 4),
                        color = OptionColors.newBadge
                    )
                }
            }
        }
    )
}

/**
 * The game menu popup: a filled dropdown with a border frame drawn over
 * its content, hosting the menu entries.
 */
@Composable
private fun libraryGameMenuPopup(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    borderWidth: Dp,
    showDividers: Boolean,
    list: List<LibraryMenuItem>,
    stripeRows: Boolean,
    textColor: Color,
    metrics: GbaTextMetrics
) {
    // The draw lambda is remembered per borderWidth, so the modifier keeps the same lambda across
    // recompositions; the frame is drawn after the content with radius 0, over the menu's edges.
    DropdownMenu(
        modifier = Modifier
            .background(OptionColors.titleFill)
            .drawWithContent(remember<ContentDrawScope.() -> Unit>(borderWidth) {
                {
                    drawContent()
                    drawLayeredFrame(listOf(LibraryMenuBorder to borderWidth.toPx()), 0f)
                }
            }),
        expanded = expanded,
        onDismissRequest = onDismissRequest
    ) {
        // onDismissRequest doubles as each entry's click callback, so picking an entry closes the
        // menu before its action runs; showDividers and stripeRows are passed as the two-column
        // and fill-width switches.
        libraryGameMenuContent(
            showDividers, list, stripeRows, DpSize.Zero,
            onDismissRequest, metrics, borderWidth,
        )
    }
}

/**
 * Content of the game menu dropdown: either a single column of entries, or the entries split into two
 * balanced columns separated by a vertical border, with alternating shading across the split.
 */
@Composable
private fun ColumnScope.libraryGameMenuContent(
    twoColumns: Boolean,
    list: List<LibraryMenuItem>,
    fillWidth: Boolean,
    menuSize: DpSize,
    onClick: () -> Unit,
    m: GbaTextMetrics,
    borderWidth: Dp,
) {
    // Single-column form: entries in list order, each striped by its position in the list.
    if (!twoColumns) {
        list.forEach { item ->
            libraryGameMenuItem(list, onClick, m, item)
        }
    } else {
        // The first column takes the extra entry when the count is odd.
        var half = (list.size + 1) / 2
        // Example: 7 entries give half 4, so 4 go left and 3 right; 1 entry gives 1 and 0. Height
        // IntrinsicSize.Min lets the fillMaxHeight divider match the taller column; with fillWidth
        // the row is menuSize.width minus 32dp, split by equal weights, and otherwise each column
        // is as wide as its widest entry.
        Row(
            modifier = Modifier.let { if (fillWidth) (it.width(menuSize.width - 32.dp)) else it }.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.let { if (fillWidth) (it.weight(1f)) else it.width(IntrinsicSize.Max) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The left column stripes odd positions and the right one even positions, so
                // side-by-side entries get opposite shading: position 0 is plain on the left and
                // striped on the right.
                list.take(half).forEachIndexed { i, item ->
                    libraryGameMenuItem(list, onClick, m, item, i % 2 == 1)
                }
            }
            // The divider is borderWidth wide in LibraryMenuBorder, inset vertically by four
            // border widths at each end.
            Box(modifier = Modifier.fillMaxHeight().padding(vertical = (borderWidth * 4f)).width(borderWidth).background(LibraryMenuBorder))
            Column(
                modifier = Modifier.let { if (fillWidth) (it.weight(1f)) else it.width(IntrinsicSize.Max) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                list.drop(half).forEachIndexed { i, item ->
                    libraryGameMenuItem(list, onClick, m, item, i % 2 == 0)
                }
            }
        }
    }
}

/**
 * Null by default, which sends LibraryCard to its window form; with compositionLocalOf only the
 * readers recompose when the segment changes.
 */
internal val LocalListSegment: ProvidableCompositionLocal<ListSegment?> = compositionLocalOf { null }

/**
 * The dot-menu affordance beside a library tile: a MoreVert icon in the label colour inside a
 * pixel-rounded clickable box.
 */
@Composable
fun LibraryMenuDots(m: GbaTextMetrics, onClick: () -> Unit) {
    // unit sets both the clip corner and the padding to 3 units, so the box is the icon's line
    // height plus 6 units each way; keyDrivenFocus comes before clickable so its focus rule
    // reaches the clickable's focus target.
    val unit = 3f
    Box(
        modifier = Modifier
            .clip(PixelRoundedShape(m.u * unit))
            .keyDrivenFocus()
            .clickable(onClick = onClick)
            .padding(m.u * unit),
        contentAlignment = Alignment.TopStart,
    ) {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = tr("ROM options"),
            modifier = Modifier.size(m.lineHeight),
            tint = OptionColors.label,
        )
    }
}

/**
 * Long-press handler: a LongPress haptic buzz, then runs [open].
 */
@Composable
fun libraryLongPress(open: () -> Unit): () -> Unit {
    // The returned lambda is remembered per open and haptic, so callers get a stable instance
    // across recompositions; the buzz fires before open runs.
    val haptic = LocalHapticFeedback.current
    return remember(open, haptic) {
        {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            open()
        }
    }
}

/**
 * Scrolling collection of games: a lazy grid when card is set and a lazy column otherwise. Both
 * are keyed by key and padded by libraryMargin on the sides and bottom, with no top padding, and
 * each entry is drawn by item, which also receives anchor for upward focus.
 */
@Composable
fun <T> LibraryCollection(
    games: List<T>,
    card: Boolean,
    m: GbaTextMetrics,
    key: (T) -> String,
    modifier: Modifier = Modifier,
    anchor: () -> FocusRequester? = { null },
    item: @Composable (T, () -> FocusRequester?) -> Unit,
) {
    val inset = libraryMargin
    // With no top padding the first entry starts right under what is above; the bottom inset keeps
    // the last entry off the edge when scrolled to the end.
    val margin = PaddingValues(start = inset, top = 0.dp, end = inset, bottom = inset)
    // Items are spaced 3 units apart on short screens and 4 otherwise, both across and down in the
    // grid.
    val gap = if (LocalShortScreen.current) m.u * 3 else m.u * 4
    val arrange = Arrangement.spacedBy(gap)
    if (card) {
        // The card layout's column count follows the available width minus the side margins.
        val grid = rememberLazyGridState()
        // The grid state is remembered outside BoxWithConstraints, so it stays the same object
        // when the column count changes. Columns come from the width minus both margins: a 400dp
        // box with 16dp margins asks LibrarySizes.across for 368dp.
        BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
            val columns = LibrarySizes.across(maxWidth - inset * 2, LibraryLayout.GRID)
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.fillMaxSize(),
                state = grid,
                contentPadding = margin,
                verticalArrangement = arrange,
                horizontalArrangement = arrange,
            ) {
                // Keys must be unique within games, because lazy layouts reject a key used twice;
                // stable keys keep each entry's remembered state with its game when the list
                // reorders.
                itemsIndexed(games, key = { _, game -> key(game) }) { _, game -> item(game, anchor) }
            }
        }
    } else {
        val across = LibrarySizes.step(LibraryLayout.LIST)
        // List form: one entry per line with the same keys, margins and spacing.
        LazyColumn(
            modifier = modifier.fillMaxWidth(), contentPadding = margin, verticalArrangement = arrange
        ) {
            itemsIndexed(games, key = { _, game -> key(game) }) { _, game -> item(game, anchor) }
        }
    }
}

/**
 * The library row scale step, handed down to every row.
 */
private val LocalLibraryRowStep = compositionLocalOf { 0 }

/**
 * Size a library row for the given step. At step zero the content is composed unchanged. Otherwise
 * the row scope gets a density scaled by (base + step) / base, where base is a unit derived from the
 * current density, so the whole row grows or shrinks uniformly, text and chrome together.
 */
@Composable
fun LibraryRowScale(step: Int, content: @Composable () -> Unit) {
    // At step zero content composes with the current density and LocalLibraryRowStep is left
    // alone, so libraryRowMetrics returns the metrics it was passed.
    if (step == 0) {
        content()
        return
    }
    val density = LocalDensity.current
    // Worked numbers: density 2.0 gives base 2.5, rounded to 3; step 1 gives factor 4 and density
    // about 2.667, and step -2 gives factor 1, raised to 2, and density about 1.333. The floors of
    // 2 keep the divisor and factor positive, and fontScale is kept, so sp text scales with the
    // new density too.
    val base = (density.density * 20f / 16f).roundToInt().coerceAtLeast(2)
    val factor = (base + step).coerceAtLeast(2)
    CompositionLocalProvider(
        LocalDensity provides Density(density.density * factor / base, density.fontScale),
        LocalLibraryRowStep provides step
    ) { content() }
}

/**
 * The metrics a library row should read: the given ones at step zero, otherwise freshly remembered
 * metrics measured against the row's scaled density.
 */
@Composable
fun libraryRowMetrics(
    m: GbaTextMetrics, small: GbaTextMetrics
): Pair<GbaTextMetrics, GbaTextMetrics> = if (LocalLibraryRowStep.current == 0) m to small else
    rememberGbaTextMetrics() to rememberGbaTextMetrics(1.0f)

/**
 * Header icons: sort, search, view toggle, add and refresh appear only on the GAMES section, then
 * help when asked for; compact is passed as each button's wide flag.
 */
@Composable
private fun <T> LibraryHeaderButtons(
    footer: RowScope,
    state: LibraryPresentation<T>,
    actions: LibraryActions,
    metrics: GbaTextMetrics,
    focus: LibraryFocus,
    compact: Boolean,
    help: Boolean,
) {
    if (state.section == LibrarySection.GAMES) {
        // Sort carries focus.header's requester, so moving focus to the header lands on this
        // button.
        LibraryHeaderIcon(LibraryIcons.sort, tr("Sort"), metrics, Modifier.focusRequester(focus.header), compact, onClick = actions.sort)
        // Marks the header focus target as present while these buttons are composed.
        DisposableEffect(focus) {
            // If focus changes, the old effect's onDispose clears its flag before the new effect
            // sets true; leaving GAMES disposes the effect and clears the flag.
            focus.headerAttached = true
            onDispose {
                focus.headerAttached = false
            }
        }
        LibraryHeaderIcon(Icons.Filled.Search, tr("SEARCH"), metrics, wide = compact, onClick = actions.search)
        // The icon shows the other view: the list view outside immersive layouts shows the grid
        // icon, while grid or immersive shows the list icon.
        LibraryHeaderIcon(
            if (!state.grid && !state.layout.immersive) LibraryIcons.gridView else LibraryIcons.viewList,
            tr("Library view"),
            metrics,
            wide = compact,
            onClick = actions.toggleGrid,
        )
        LibraryHeaderIcon(Icons.Filled.Add, tr("Add games"), metrics, wide = compact, onClick = actions.add)
        LibraryHeaderIcon(Icons.Filled.Refresh, tr("Refresh"), metrics, wide = compact, onClick = actions.refresh)
    }
    // Help does not depend on the section.
    if (help) LibraryHeaderIcon(LibraryIcons.helpOutline, tr("Help"), metrics, wide = compact, onClick = actions.help)
}

/**
 * Entry point of the screen: it measures the width, derives frame options from the section and
 * state, and places the header buttons and page body inside LibraryFrame. The default focus holder
 * is remembered, so it lives as long as this call site.
 */
@Composable
internal fun <T> LibraryScreen(
    state: LibraryPresentation<T>,
    actions: LibraryActions,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    key: (T) -> String,
    modifier: Modifier = Modifier,
    focus: LibraryFocus = remember { LibraryFocus() },
    aboveRibbon: @Composable () -> Unit = {},
    primaryHeader: @Composable ColumnScope.() -> Unit = {},
    showcase: LibraryShowcase<T>? = null,
    item: @Composable (T, () -> FocusRequester?) -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Compact means under 600dp, the same figure as GbaHeight.CompactBreakpoint, which decides
        // the rail inside LibraryFrame.
        val compact = maxWidth < 600.dp
        val shortSurface = LocalShortScreen.current
        val columnMargin = libraryMargin
        val wideToolArt = state.section == LibrarySection.TOOLS
        // Padding with u of 2dp: 6dp on short screens, 16dp with a catalog or outside the games
        // section, 8dp for the plain games list. dense is set only for the games section on a
        // compact width, and the tools section never shows the new-visual mark even when a tool
        // has a newBadge.
        LibraryFrame(
            state.section,
            m,
            small,
            actions.section,
            hasNewVisual = !wideToolArt && state.tools.any {
                it.newBadge != null
            },
            dense = compact && !wideToolArt && state.section == LibrarySection.GAMES,
            // Short screens use the tightest padding; the plain games list without a catalog uses less than other sections.
            cardContentPadding = m.u * if (shortSurface) 3 else if (state.hasCatalog || state.section != LibrarySection.GAMES) 8 else 4,
            hasHeaderRow = state.section != LibrarySection.SETTINGS,
            header = { LibraryHeaderButtons(this, state, actions, m, focus, compact, help = true) },
            headerEnd = { LibraryHeaderButtons(this, state, actions, m, focus, compact = true, help = state.section != LibrarySection.GAMES) },
            aboveRibbon = aboveRibbon,
        ) {
            // header passes the real compact flag and always help, while headerEnd forces compact
            // and drops help on GAMES; the body gets this ColumnScope, so primaryHeader and the
            // page land in the frame's pane.
            LibraryScreenLambda13(
                state = state,
                primaryHeader = primaryHeader,
                metrics = m,
                small = small,
                columnMargin = columnMargin,
                actions = actions,
                focus = focus,
                shortSurface = shortSurface,
                showcase = showcase,
                keyOf = key,
                content = item,
                scope = this,
            )
        }
    }
}

/** The library's body inside the frame: the primary header, then the open section's page. */
@Composable
private fun <T> LibraryScreenLambda13(
    state: LibraryPresentation<T>,
    primaryHeader: @Composable ColumnScope.() -> Unit,
    metrics: GbaTextMetrics,
    small: GbaTextMetrics,
    columnMargin: Dp,
    actions: LibraryActions,
    focus: LibraryFocus,
    shortSurface: Boolean,
    showcase: LibraryShowcase<T>?,
    keyOf: (T) -> String,
    content: @Composable (T, () -> FocusRequester?) -> Unit,
    scope: ColumnScope,
) = with(scope) {
    // primaryHeader comes first, so it sits above the page within the pane's spacing.
    primaryHeader()
    // LibraryFrameContent builds the page from the same state, actions and focus; its second
    // argument is an empty lambda.
    LibraryFrameContent(state, {}, metrics, small, columnMargin, actions, focus, shortSurface, showcase, keyOf, content)
}

/** How wide [text] is drawn in these metrics' GBA text. */
@Composable
private fun GbaTextMetrics.widthOf(text: String): Dp {
    // Measures the whole string on one line with gbaTextStyle and the pixel font on every
    // composition; measurer and dp conversion both read LocalDensity, so inside LibraryRowScale
    // the width follows the scaled density.
    val measurer = rememberTextMeasurer()
    val width = measurer.measure(text, gbaTextStyle(pixelFontFamily(), this)).size.width
    return with(LocalDensity.current) { width.toDp() }
}

/** Window widths: under [CompactBreakpoint] the library drops its side rail. */
private object GbaHeight {
    /**
     * Equals the 600dp literal used for the compact check in LibraryScreen.
     */
    val CompactBreakpoint = 600.dp
}

/** The header bar's title ink and face, and its sizes in GBA pixels of [GbaTextMetrics]. */
private val IveWhiteBright = Color(0xFFF8F8F8)
/**
 * A composable getter, so the font can only be read during composition.
 */
private val PressStart2P: FontFamily
    @Composable get() = pixelFontFamily()
/**
 * Multiplies the numeric dp value of u by pixels and reads the product as sp: u of 2dp and 8
 * pixels give 16sp, which then also scales with fontScale.
 */
private fun GbaTextMetrics.scaledSp(pixels: Float): TextUnit = (u.value * pixels).sp
