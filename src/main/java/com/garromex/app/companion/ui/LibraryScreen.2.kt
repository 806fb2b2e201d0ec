package com.garromex.app.companion.ui

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tr

/**
 * The star carries a translated content description so screen readers announce it.
 */
@Composable
private fun LibraryFavoriteStar(iconSize: Dp) {
    PixelIcon(
        PixelIcons.star,
        OptionColors.favorite,
        Modifier.size(iconSize).semantics { contentDescription = tr("Favorite") },
    )
}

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
    // The label is set as the card's content description so the whole row reads as the game name.
    LibraryCard(
        playing = playing,
        metrics = m,
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = label },
        onLongClick = onLongClick,
        focusRequester = focusRequester,
        focused = focused,
        onClick = onClick,
        content = {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // The layout counts as compact on a short screen or when the card is narrower than
                // 360dp, even on a tall screen.
                val compactMeta = shortScreen || maxWidth < 360.dp
                val iconSize = if (shortScreen) 20.dp else 22.dp
                val coverSize = if (shortScreen) 58.dp else 72.dp
                val markerSize = if (shortScreen) 26.dp else 28.dp
                // The save line and its "S" marker only appear when the label's drawn width is at
                // most 72% of the box width. For example, a 400dp box allows a label up to 288dp.
                val showSaveIndicator = m.widthOf(label) <= maxWidth * 0.72f
                // The star goes beside the title only when the label is too wide for the save line
                // and the layout isn't compact. Otherwise the star sits in the second row or is
                // left out.
                val showFavoriteInline = favorite && !compactMeta && !showSaveIndicator
                val showGlanceables = showSaveIndicator || favorite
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
                    // Weight 1 lets the text column take the leftover width so menu() stays at the
                    // row's end.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With a single line and weight(1f), a long label scrolls by marquee
                            // instead of wrapping. It also leaves room for the badge or star after
                            // it.
                            GbaText(
                                label,
                                modifier = Modifier.weight(1f).basicMarquee(),
                                color = OptionColors.text,
                                metrics = m,
                                scale = 1,
                                lineHeight = m.glyph.dp,
                                firstLineTopPadding = 0.dp,
                                maxLines = 1,
                            )
                            // The "new" badge wins over the inline favorite star, so a new
                            // favorite shows only the badge beside the title.
                            if (isNew) {
                                Spacer(Modifier.width(6.dp))
                                LibraryNewBadge(shortScreen = compactMeta)
                            } else if (showFavoriteInline) {
                                Spacer(Modifier.width(6.dp))
                                LibraryFavoriteStar(iconSize = iconSize)
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Only the first matching case runs, so at most one save badge is
                            // drawn. The playing case is checked first.
                            when {
                                hasSave && isPlaying -> LibSaveBadge()
                                favorite && showSaveIndicator && !compactMeta -> LibSaveBadge()
                            }
                            // When the layout is compact and the label is too wide, the second row
                            // holds nothing but a possible badge.
                            if (showSaveIndicator || !compactMeta) {
                                if (showSaveIndicator) {
                                    // The save text reads game.playing directly. The card
                                    // highlight uses the playing argument, which defaults to the
                                    // same value but can be passed separately.
                                    if (isPlaying || hasSave) {
                                        GbaText(
                                            text = (if (isPlaying) tr("SAVING NOW") else tr("SAVE AVAILABLE"))
                                                .uppercase(),
                                            color = OptionColors.textDim,
                                            metrics = m,
                                            scale = 1,
                                            lineHeight = m.glyph.dp,
                                            firstLineTopPadding = 0.dp,
                                            uppercase = true,
                                            maxLines = 1,
                                        )
                                        // The gap before the glanceable markers is added only on
                                        // short screens.
                                        if (showGlanceables && shortScreen) {
                                            Spacer(Modifier.width(4.dp))
                                        }
                                    }
                                    if (showGlanceables) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            if (showSaveIndicator) {
                                                GbaText(
                                                    text = "S",
                                                    color = m.glyph.ink,
                                                    metrics = m,
                                                    scale = 1,
                                                    lineHeight = m.glyph.dp,
                                                    firstLineTopPadding = 0.dp,
                                                    modifier = Modifier.border(
                                                        m.glyph.dp,
                                                        m.glyph.ink,
                                                        RectangleShape,
                                                    ).padding(horizontal = 4.dp, vertical = 1.dp),
                                                )
                                            }
                                            // This repeats the 72% label-width test from
                                            // showSaveIndicator, so the star here follows the same
                                            // cutoff.
                                            if (showGlanceables && m.widthOf(label) <= maxWidth * 0.72f) {
                                                Spacer(Modifier.width(4.dp))
                                                LibraryFavoriteStar(iconSize)
                                            }
                                        }
                                    }
                                } else if (compactMeta) {
                                    GbaText(
                                        text = path.substringAfterLast(".").uppercase(),
                                        color = OptionColors.textDim,
                                        metrics = small,
                                        modifier = Modifier.weight(1f),
                                        scale = 1,
                                        lineHeight = small.glyph.dp,
                                        firstLineTopPadding = 0.dp,
                                        maxLines = 1,
                                    )
                                } else {
                                    // This shows the text after the last dot in the path,
                                    // uppercased, such as "rom.gba" giving "GBA". If there is no
                                    // dot, the whole path is shown.
                                    GbaText(
                                        text = path.substringAfterLast(".").uppercase(),
                                        color = OptionColors.textDim,
                                        metrics = small,
                                        scale = 1,
                                        lineHeight = small.glyph.dp,
                                        firstLineTopPadding = 0.dp,
                                        maxLines = 1,
                                    )
                                    GbaText(
                                        text = " / ",
                                        color = OptionColors.textFaint,
                                        metrics = small,
                                        scale = 1,
                                        lineHeight = small.glyph.dp,
                                        firstLineTopPadding = 0.dp,
                                        maxLines = 1,
                                    )
                                    // When uiRawBytes returns null, the title slot shows an empty
                                    // string. The text is trimmed with an ellipsis to one line
                                    // inside the remaining width.
                                    Text(
                                        text = uiRawBytes(game.title) ?: "",
                                        color = OptionColors.textDim,
                                        lineHeight = small.glyph.sp,
                                        style = PixelTextStyle,
                                        modifier = Modifier.weight(1f),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                    menu()
                }
            }
        },
    )
}
