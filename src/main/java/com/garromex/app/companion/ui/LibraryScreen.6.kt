package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.LibrarySection
import com.garromex.app.companion.data.RomCategory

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
                // Content is drawn first so the frame and badge always paint over the cover image
                // or art.
                drawContent()
                val drawUnit = unit.toPx()
                // Matches the PixelRoundedShape(3 * unit) clip above so the frame follows the
                // clipped corners; with a unit of 2 px both radii are 6 px.
                val clipRadius = 3 * drawUnit
                val dark = OptionColors.frameDark
                val light = OptionColors.frameLight
                // Two layers, each one unit thick, so the frame scales with the text metrics.
                drawLayeredFrame(
                    listOf(dark to drawUnit, light to drawUnit),
                    clipRadius,
                )
                // Drawn last, after the frame, so the badge stays on top.
                if (selected) drawRandomBadge()
            },
        contentAlignment = Alignment.Center,
    ) {
        // A loaded bitmap wins over category art; with neither, a muted generic icon is shown.
        when {
            // Crop fills the square tile and trims any overflow; FilterQuality.None keeps pixel
            // art sharp when scaled instead of blurring it.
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
    @Composable get() = if (LocalShortScreen.current) 8.dp else 16.dp

/** Minimum tile width of the library grid; smaller on short screens. */
val libraryTileMin: Dp
    @Composable get() = if (LocalShortScreen.current) 112.dp else 150.dp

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
    header: @Composable RowScope.() -> Unit,
    headerEnd: (@Composable RowScope.() -> Unit)? = null,
    footer: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val sideRailWidth = 50.dp
        // Shared by both layouts so the content column is declared once; only one branch runs, so
        // content is composed once.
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
            // Narrow layout: there is no side rail, so the top bar gets railWidth = null and
            // carries the section switching itself.
            maxWidth < GbaHeight.CompactBreakpoint -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight(1f) takes all free height so the footer is pushed to the bottom.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(gap),
                ) {
                    LibraryTopBar(
                        section = section,
                        metrics = m,
                        uiMetrics = small,
                        focused = focused,
                        dense = dense,
                        selectedSection = section,
                        railWidth = null,
                        onSection = onSection,
                        header = header,
                        headerEnd = headerEnd,
                    )
                    pane(PaddingValues(horizontal = 8.dp))
                }
                footer()
            }
            else -> Row(modifier = Modifier.fillMaxSize()) {
                // Wide layout: a fixed 50 dp section rail sits beside the content.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(sideRailWidth)
                        .background(OptionColors.background)
                        .drawBehind {
                            // One-unit separator along the rail's right edge, between rail and
                            // content.
                            drawLine(
                                color = OptionColors.shadow,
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
                        // Receives the same rail width as the rail Box so the top bar can account
                        // for it.
                        LibraryTopBar(
                            section = section,
                            metrics = m,
                            uiMetrics = small,
                            focused = focused,
                            dense = dense,
                            selectedSection = section,
                            railWidth = sideRailWidth,
                            onSection = onSection,
                            header = header,
                            headerEnd = headerEnd,
                        )
                        pane(PaddingValues(horizontal = 8.dp))
                    }
                    footer()
                }
            }
        }
    }
}
