/*
 * Builds the support prompt as a composable. SupportWindow places a title window above one
 * gold-framed list window, and the list content adapts to the space that BoxWithConstraints
 * reports. Flags derived from the maximum width and height choose the copy, the metrics, the
 * spacing, whether the thank-you line shows and whether site tiles stack or share a row. SiteTile
 * draws each site as a focusable tile with its own focus state. goldFrame decorates the list
 * window. User choices leave only through the four callbacks.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.unit.times
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.SupportAsk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.gbaFocusRing

/**
 * The GBA-styled "enjoying PokéDaisy?" support ask: a title window with the
 * app logo, then one framed list window holding a thank-you line, the ask,
 * the support links and the NO THANKS / REMIND ME LATER / I ALREADY SUPPORT
 * buttons.
 */
@Composable
fun SupportWindow(
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onSite: (SupportAsk.Site) -> Unit,
    onLater: () -> Unit,
    onNoThanks: () -> Unit,
    onSupporter: () -> Unit,
) {
    // Most spacings below are multiples of u, so the whole layout scales with the text metrics
    // passed in.
    val u = m.u
    // Dismissing the overlay calls onLater, so backing out is treated like REMIND ME LATER rather
    // than NO THANKS.
    OptionOverlay(
        onDismiss = onLater,
        modifier = Modifier.widthIn(max = 760.dp),
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Title window with the app logo.
            OptionTitleWindow(
                title = "ENJOYING POKéDAISY?",
                metrics = m,
                content = { AppLogo(Modifier.size(m.lineHeight)) },
            )
            // A four-unit gap separates the title window from the framed list window.
            Spacer(Modifier.height(4 * u))

            // One list window holds the rest: body text, support links and
            // actions.
            OptionListWindow(
                metrics = m,
                modifier = Modifier
                    .fillMaxWidth()
                    .goldFrame(u),
            ) {
                // The constraints are measured inside the 4u padding. Every layout flag below
                // compares those inner bounds against 300 * u or against m.lineHeight * 11. For
                // example, with u = 2.dp and 500.dp × 700.dp available, the width is under 600.dp
                // and the height exceeds the width, so the tiles stack.
                BoxWithConstraints(Modifier.padding(4 * u)) {
                    // "Stacked" when the column is narrow yet taller than
                    // wide: the links stack vertically instead of sitting
                    // side by side.
                    val stacked = maxWidth < 300 * u && maxHeight > maxWidth

                    // A short column gets the shorter ask and tighter spacing.
                    val short = maxHeight < m.lineHeight * 11
                    // Short and narrow: the thank-you line is dropped and the
                    // decline buttons use the small metrics.
                    val compact = short && maxWidth < 300 * u
                    // Narrow or short: side-by-side tiles use their compact
                    // layout with the short label.
                    val compactTiles = maxWidth < 300 * u || short
                    // Decline buttons are 1.4 rows of m tall normally and 1.15 rows when short.
                    // The compact case ignores this scale and uses 1.2 small rows instead.
                    val rowScale = if (short) 1.15f else 1.4f
                    val buttonMetrics = if (compact) small else m
                    val pad = 4 * u
                    val gap = 5 * u
                    val tileGap = 4 * u
                    // If m.rowHeight is 20.dp, a short column gives 23.dp buttons and a tall one
                    // gives 28.dp. Compact uses small.rowHeight * 1.2 whatever rowScale says.
                    val rowButtonHeight = if (compact) {
                        small.rowHeight * 1.2f
                    } else {
                        m.rowHeight * rowScale
                    }
                    Column {
                        Column {
                            // The heart and thank-you line, hidden on a
                            // compact window.
                            if (!compact) {
                                Row(
                                    modifier = Modifier.padding(horizontal = pad),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // fontPixel is converted from pixels to dp so that the heart's
                                    // pixels match the size of one text pixel.
                                    ShadowedPixelIcon(
                                        bitmap = PixelIcons.heart,
                                        color = OptionColors.value,
                                        shadowColor = OptionColors.valueShadow,
                                        m = m,
                                        pixelSize = with(LocalDensity.current) { m.fontPixel.toDp() },
                                    )
                                    Spacer(Modifier.width(5 * u))
                                    // Two lines let the thanks wrap beside the heart without
                                    // pushing the window taller indefinitely.
                                    GbaText(
                                        text = tr("Thank you for playing!"),
                                        color = OptionColors.value,
                                        shadow = OptionColors.valueShadow,
                                        metrics = m,
                                        maxLines = 2,
                                    )
                                }
                                Spacer(Modifier.height(gap))
                            }
                            // The ask itself; a short column gets the shorter copy.
                            val bodyText = if (short) {
                                tr("Free, no ads, made by one person. A small tip helps PokéDaisy grow.")
                            } else {
                                tr("PokéDaisy is free, has no ads and is made by one person in their spare time. If it has made your games better and you'd like to see it grow, with more games and more features, a small tip goes a long way.")
                            }
                            // The body uses the small metrics and may wrap to any number of lines,
                            // so the copy is never truncated. Its length is what the short variant
                            // exists to limit.
                            GbaText(
                                text = bodyText,
                                color = OptionColors.label,
                                shadow = OptionColors.labelShadow,
                                metrics = small,
                                modifier = Modifier.padding(horizontal = pad),
                                maxLines = Int.MAX_VALUE,
                            )
                        }
                        // The support links, one tile per site.
                        Column(Modifier.padding(top = if (compact) 3 * u else if (short) 5 * u else 8 * u)) {
                        // Stacked tiles use the beside layout and never pass compactLabel, so they
                        // always show the full site label.
                        if (stacked) {
                            // Full-width tiles with the label beside the mark.
                            Column(verticalArrangement = Arrangement.spacedBy(tileGap)) {
                                // Tile order follows the enum's entry order. A new Site entry also
                                // needs a branch in SiteTile's when for its mark.
                                SupportAsk.Site.entries.forEach { site ->
                                    SiteTile(
                                        site = site,
                                        metrics = m,
                                        compactMetrics = small,
                                        beside = true,
                                        modifier = Modifier.fillMaxWidth(),
                                        onTile = { onSite(site) },
                                    )
                                }
                            }
                        } else {
                            // The tiles share the row's width equally.
                            Row(horizontalArrangement = Arrangement.spacedBy(tileGap)) {
                                // Each tile gets weight 1, so the tiles split the row width
                                // equally minus the tileGap spacing. compactTiles switches them to
                                // the short label and smaller mark.
                                SupportAsk.Site.entries.forEach { site ->
                                    SiteTile(
                                        site = site,
                                        metrics = m,
                                        compactMetrics = small,
                                        beside = false,
                                        modifier = Modifier.weight(1f),
                                        compactLabel = compactTiles,
                                        onTile = { onSite(site) },
                                    )
                                }
                            }
                        }
                        }

                        // The top padding steps down from 8u to 4u when short and to 3u when
                        // compact. The two declines split the width equally.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = if (compact) 3 * u else if (short) 4 * u else 8 * u),
                            horizontalArrangement = Arrangement.spacedBy(4 * u),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Outside compact mode, up to four lines let a long translated label
                            // wrap inside the fixed button height. Compact buttons keep to one
                            // line.
                            OptionButton(
                                label = tr("NO THANKS"),
                                metrics = buttonMetrics,
                                onClick = onNoThanks,
                                modifier = Modifier
                                    .weight(1f)
                                    .height(rowButtonHeight),
                                maxLines = if (compact) 1 else 4,
                            )
                            OptionButton(
                                label = tr("REMIND ME LATER"),
                                metrics = buttonMetrics,
                                onClick = onLater,
                                modifier = Modifier
                                    .weight(1f)
                                    .height(rowButtonHeight),
                                maxLines = if (compact) 1 else 4,
                            )
                        }
                        // Its own full-width row below the declines.
                        OptionButton(
                            label = tr("I ALREADY SUPPORT"),
                            metrics = small,
                            onClick = onSupporter,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = if (compact) 2 * u else if (short) 3 * u else 4 * u)
                                .height(small.rowHeight * 1.2f),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the window's three-ring gold frame behind the content and pads the
 * content inside it.
 */
private fun Modifier.goldFrame(u: Dp): Modifier = this
    .drawBehind {
        // p is one unit in pixels. The rings are 1, 2 and 1 units wide, which makes 4 units in
        // total and matches the 4 * u padding added after drawBehind, so content begins inside the
        // frame. For example, at u = 2.dp and density 2, p is 4px, the rings are 4, 8 and 4px, and
        // the padding is 16px.
        val p = u.toPx()
        // The transparent fill draws only the rings and leaves the list window's own background
        // visible.
        drawLayeredBox(
            layers = listOf(
                Color(0xFF6A4300) to 1f * p,
                Color(0xFFE0A010) to 2f * p,
                Color(0xFFF8D870) to 1f * p,
            ),
            fill = Color.Transparent,
            radius = 3 * p,
        )
    }
    .padding(4 * u)

/**
 * One support link as a focusable tile: the site's pixel mark with its
 * label either beside it or below it.
 */
@Composable
private fun SiteTile(
    site: SupportAsk.Site,
    metrics: GbaTextMetrics,
    compactMetrics: GbaTextMetrics,
    beside: Boolean,
    modifier: Modifier,
    compactLabel: Boolean = false,
    onTile: () -> Unit,
) {
    // The tile takes its unit from the full metrics, even when its label uses the compact ones.
    val u = metrics.u
    // The remembered source outlives recompositions and is handed to soundClickable. focused is
    // collected from that same source, so the ring and the fill follow the clickable's focus.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // iconSize is one font pixel in dp. Marks are sized as whole multiples of it, 16, 18 or 26, so
    // they share the text's pixel grid.
    val iconSize = with(LocalDensity.current) { metrics.fontPixel.toDp() }
    // The site's pixel mark.
    val icon: @Composable (Modifier) -> Unit = { size ->
        when (site) {
            // Each site maps to its own mark composable, and the caller's size modifier is passed
            // straight through.
            SupportAsk.Site.COFFEE -> CoffeeCup(size)
            SupportAsk.Site.PATREON -> PatreonMark(size)
            SupportAsk.Site.KOFI -> KofiMug(size)
        }
    }
    // The tile wears the title frame, filled with the list colour while
    // focused.
    val frame: DrawScope.() -> Unit = {
        drawLayeredBox(
            layers = inPx(OptionColors.titleLayers, u.toPx()),
            fill = if (focused) OptionColors.listFill else OptionColors.titleFill,
            radius = 3 * u.toPx(),
        )
    }
    // The focus ring is drawn by [gbaFocusRing].
    val shape = PixelRoundedShape(3 * u)
    // The beside layout is a row with the mark to the left. The modifier order matters: the ring,
    // frame and click area come before the padding, so they cover the whole tile including its
    // padding.
    if (beside) {
        Row(
            modifier = modifier
                .gbaFocusRing(focused, shape)
                .drawBehind(frame)
                .soundClickable(
                    interaction,
                    null,
                    onClick = onTile,
                )
                .padding(horizontal = 8 * u, vertical = 5 * u),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In this layout the mark is 16 font pixels square.
            icon(Modifier.size(iconSize * 16))
            Spacer(Modifier.width(8 * u))
            GbaText(
                text = site.label,
                color = OptionColors.value,
                shadow = OptionColors.valueShadow,
                metrics = metrics,
            )
        }
    } else {
        // The below layout is a centred column used for tiles that share a row. Its vertical
        // padding shrinks from 7u to 4u when compactLabel is set.
        Column(
            modifier = modifier
                .gbaFocusRing(focused, shape)
                .drawBehind(frame)
                .soundClickable(
                    interaction,
                    null,
                    onClick = onTile,
                )
                .padding(horizontal = 4 * u, vertical = if (compactLabel) 4 * u else 7 * u),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Compact tiles use an 18-pixel mark instead of 26, which saves height along with the
            // shorter label.
            icon(Modifier.size(iconSize * if (compactLabel) 18 else 26))
            Spacer(Modifier.height(5 * u))
            // Compact tiles show the site's short label.
            if (compactLabel) {
                // The short label is drawn with FittedGbaText instead of GbaText.
                FittedGbaText(
                    text = site.shortLabel,
                    color = OptionColors.value,
                    shadow = OptionColors.valueShadow,
                    m = metrics,
                )
            } else {
                // Full-width tiles draw the full site label with the regular metrics.
                GbaText(
                    text = site.label,
                    color = OptionColors.value,
                    shadow = OptionColors.valueShadow,
                    metrics = metrics,
                )
            }
        }
    }
}
