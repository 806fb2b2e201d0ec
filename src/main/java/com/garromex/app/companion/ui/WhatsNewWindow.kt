/*
 * Renders a release-notes dialog. WhatsNewWindow stacks a title window (logo plus a version badge)
 * above a list window that holds a scrolling notes area and, under it, two buttons. Each section
 * of the notes gets a SectionBand header, and each item gets a daisy bullet and a GbaRichText
 * line. lineParts splits that line into coloured runs, and GbaRichText joins the runs into one
 * annotated string with a colour and shadow for each run. One remembered scroll state drives both
 * the scroll modifiers and the fade that shows when more notes are below.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.garromex.app.companion.ui.theme.pixelFontFamily

import com.garromex.app.companion.WhatsNew
import com.garromex.app.companion.i18n.tr

/**
 * Options-style "WHAT'S NEW" window listing the categorised [WhatsNew.Notes]
 * in a scrollable list, with "RELEASE PAGE" and "OK" (close) buttons below it.
 */
@Composable
fun WhatsNewWindow(
    notes: WhatsNew.Notes,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onReleasePage: () -> Unit,
    onClose: () -> Unit,
) {
    // Every gap, padding and spacer in the window is a multiple of this metric unit, so all
    // spacing scales with the text metrics.
    val u = m.u
    // The state is remembered so the scroll position survives recomposition. The same instance
    // feeds dpadScroll, verticalScroll and the canScrollForward check further down, so they must
    // stay the same object.
    val listScroll = rememberScrollState()
    // onClose is handed to the overlay as well as to the OK button. The overlay's width is capped
    // at 760dp.
    OptionOverlay(onClose, modifier = Modifier.widthIn(max = 760.dp)) {
        Column {
            OptionTitleWindow(
                title = "WHAT'S NEW",
                metrics = m,
                content = { AppLogo(Modifier.size(m.lineHeight)) },
                trailing = {
                    OptionBadge(
                        text = "v${notes.version}",
                        m = m,
                    )
                },
            )
            Spacer(Modifier.height(u * 4))
            OptionListWindow(metrics = m, modifier = Modifier.fillMaxWidth()) {
                // Body: categorised notes (scrollable), then the buttons.
                val gap = u * 4
                Column(modifier = Modifier.padding(gap)) {
                    // weight(1f, fill = false) lets the notes box shrink to its content when
                    // short, yet never take more than the height left after the button row. Long
                    // notes therefore scroll instead of pushing the buttons out of view.
                    Box(modifier = Modifier.weight(1f, fill = false)) {
                        // Scrollable notes area; while more is below, a fade with a
                        // ▼ arrow sits over its bottom edge.
                        Column(
                            modifier = Modifier
                                .dpadScroll(listScroll, RectangleShape, step = small.lineHeight * 3)
                                .verticalScroll(listScroll),
                        ) {
                            // The larger spacer only goes between sections, so nothing is added
                            // above the first band.
                            notes.sections.forEachIndexed { index, section ->
                                if (index > 0) Spacer(Modifier.height(u * 8))
                                SectionBand(
                                    title = section.title,
                                    metrics = m,
                                    modifier = Modifier.padding(horizontal = u * 2),
                                )
                                section.items.forEach { item ->
                                    Spacer(Modifier.height(gap))
                                    Row(
                                        modifier = Modifier.padding(horizontal = gap),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        // This is one font pixel of the small metrics, converted
                                        // from pixels to dp so the bullet scales with the font.
                                        val bulletPx = with(androidx.compose.ui.platform.LocalDensity.current) {
                                            small.fontPixel.toDp()
                                        }
                                        // Centre the bullet vertically in the line box.
                                        val bullet = bulletPx * 5
                                        // Top padding of (lineHeight - bullet) / 2 centres the
                                        // bullet on the first text line only. Because the row is
                                        // top-aligned, a wrapped item keeps its bullet beside the
                                        // first line. For example, a lineHeight of 16dp with a
                                        // bullet of 10dp gives 3dp of padding.
                                        PixelArt(
                                            bitmap = PixelIcons.daisy,
                                            palette = mapOf(
                                                'P' to OptionColors.value,
                                                'C' to OptionColors.favorite,
                                            ),
                                            modifier = Modifier
                                                .padding(top = (small.lineHeight - bullet) / 2)
                                                .size(bullet),
                                        )
                                        Spacer(Modifier.width(u * 5))
                                        // weight(1f) gives the text the rest of the row's width,
                                        // so long items wrap instead of overflowing past the
                                        // bullet column.
                                        GbaRichText(
                                            parts = lineParts(item),
                                            metrics = small,
                                            modifier = Modifier.weight(1f),
                                        )
                                    }
                                }
                            }
                        }
                        // canScrollForward is false both when the notes fit and when the list is
                        // scrolled to the end. In either case the fade and arrow disappear.
                        if (listScroll.canScrollForward) {
                            // The overlay is 1.5 small lines tall and fades from transparent into
                            // the list fill colour, so text seems to vanish under it. The arrow
                            // sits at its bottom-right corner.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .fillMaxWidth()
                                    .height(small.lineHeight * 1.5f)
                                    .background(Brush.verticalGradient(listOf(Color.Transparent, optionLook.listFill))),
                                contentAlignment = Alignment.BottomEnd,
                            ) {
                                ShadowedPixelIcon(
                                    bitmap = PixelIcons.arrowDown,
                                    color = OptionColors.value,
                                    shadowColor = OptionColors.valueShadow,
                                    m = m,
                                    modifier = Modifier.padding(end = gap),
                                )
                            }
                        }
                    }
                    // Equal weights give the two buttons equal widths. Their height is 1.4 row
                    // heights.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = u * 8),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OptionButton(
                            label = tr("RELEASE PAGE"),
                            metrics = m,
                            onClick = onReleasePage,
                            modifier = Modifier.weight(1f).height(m.rowHeight * 1.4f),
                        )
                        OptionButton(
                            label = tr("OK"),
                            metrics = m,
                            onClick = onClose,
                            modifier = Modifier.weight(1f).height(m.rowHeight * 1.4f),
                            value = true,
                        )
                    }
                }
            }
        }
    }
}

/** Pill header for one category of change notes. NEW sections use the new-badge
 *  colours and a sparkle; everything else uses the field-move colours and the tick. */
@Composable
private fun SectionBand(title: String, metrics: GbaTextMetrics, modifier: Modifier = Modifier) {
    val u = metrics.u
    // The match is on the raw, untranslated title and is case-sensitive. tr is applied only when
    // the text is drawn, so a section counts as new only if its title is exactly "NEW".
    val isNew = title == "NEW"
    val fill = if (isNew) OptionColors.newBadge else OptionColors.fieldMove
    val shadow = if (isNew) OptionColors.newBadgeShadow else OptionColors.fieldMoveShadow
    // One font pixel in dp is passed as pixelSize, so the icon's pixels match the pixel size of
    // the band's text.
    val iconPx = with(androidx.compose.ui.platform.LocalDensity.current) { metrics.fontPixel.toDp() }
    Row(
        modifier = modifier
            .background(fill, PixelRoundedShape(u * 3))
            .padding(start = u * 6, top = u * 2, end = u * 8, bottom = u * 2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ShadowedPixelIcon(
            bitmap = if (isNew) PixelIcons.sparkle else PixelIcons.tick,
            color = OptionColors.badgeText,
            shadowColor = shadow,
            m = metrics,
            pixelSize = iconPx,
        )
        Spacer(Modifier.width(u * 5))
        GbaText(tr(title), OptionColors.badgeText, shadow, metrics)
    }
}

/** Split one note line into runs: the key (up to and including the colon of its
 *  first ": ") in value colours, the rest in label colours. Lines without a short
 *  leading key render as plain label text. */
@Composable
private fun lineParts(line: String): List<Triple<String, Color, Color>> {
    // Only the first ": " counts. Any later colon-space stays inside the label run.
    val colon = line.indexOf(": ")
    // The range rejects -1 (no separator found) and 0 (an empty key), and it caps the key at 36
    // characters. Take "Fix: crash on start": colon is 3, so the runs are "Fix:" and " crash on
    // start". The space stays at the start of the second run.
    if (colon in 1..36) {
        return listOf(
            Triple(line.substring(0, colon + 1), OptionColors.value, OptionColors.valueShadow),
            Triple(line.substring(colon + 1), OptionColors.label, OptionColors.labelShadow),
        )
    }
    // Lines with no short key become a single run in label colours.
    return listOf(Triple(line, OptionColors.label, OptionColors.labelShadow))
}

/**
 * Wrapping text made of runs, each in its own ink over its own one-font-pixel shadow, in the
 * [metrics]' pixel font: [GbaText] for a line whose parts differ in colour.
 */
@Composable
internal fun GbaRichText(parts: List<Triple<String, Color, Color>>, metrics: GbaTextMetrics, modifier: Modifier = Modifier) {
    val fp = metrics.fontPixel
    val text = buildAnnotatedString {
        // Each run gets its own ink colour and a shadow offset by fp pixels right and down. This
        // gives every run the same one-font-pixel drop shadow in its own shade.
        for ((run, ink, shade) in parts) withStyle(SpanStyle(color = ink, shadow = Shadow(shade, Offset(fp, fp)))) { append(run) }
    }
    // BasicText wraps by default, so a rich line flows over several lines within the width its
    // caller gives it.
    BasicText(text, modifier, style = gbaTextStyle(pixelFontFamily(), metrics))
}
