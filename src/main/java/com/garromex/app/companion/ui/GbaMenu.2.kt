package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.garromex.app.companion.i18n.tr

// Content of the option title window: a row with an optional back icon and a title.
@Composable
private fun OptionTitleWindowContent(
    joined: Boolean,
    metrics: GbaTextMetrics,
    modifier: Modifier,
    backIcon: (@Composable () -> Unit)?,
    onBack: (() -> Unit)?,
    trailing: String?,
    title: String,
    trailingContent: @Composable RowScope.() -> Unit,
    titleLines: Int,
) {
    // Bordered header box: layered frame and fill.
    val joinedEdge = joined && OptionColors.joined
    val u = metrics.u
    Row(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // drawBehind works in pixels, so the unit u is converted here. The frame then
                // scales with the same unit as the padding.
                drawLayeredBox(
                    OptionColors.headerLayers.inPx(u.toPx()),
                    OptionColors.headerFill,
                    2 * u.toPx(),
                    joined = joinedEdge,
                )
            }
            .padding(horizontal = u * 12, vertical = u * 6),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // backIcon and onBack are independent; if both are set, the icon comes before the arrow.
        backIcon?.let {
            it()
            Spacer(Modifier.width(u * 6))
        }
        // The back handler is registered only while onBack is non-null. The arrow cannot take
        // focus, so key and D-pad navigation skip it, but a click still calls the same callback.
        onBack?.let {
            // Back affordance: arrow at the start of the header.
            CompanionBackHandler(onBack = it)
            Box(
                modifier = Modifier
                    .focusProperties { canFocus = false }
                    .soundClickable(onClick = it)
                    .padding(end = u * 6),
                contentAlignment = Alignment.TopStart,
            ) {
                // The box matches the title text line height so the arrow sits on the
                // same line as the title.
                val fontPixel = with(LocalDensity.current) { metrics.fontPixel.toDp() }
                // A square of one line height holds the arrow, which is drawn at the font's pixel
                // size.
                Box(
                    modifier = Modifier
                        .size(metrics.lineHeight)
                        .semantics { contentDescription = tr("Back") },
                    contentAlignment = Alignment.Center,
                ) {
                    ShadowedPixelIcon(
                        icon = PixelIcons.arrowBack,
                        color = OptionColors.headerText,
                        shadow = OptionColors.headerShadow,
                        metrics = metrics,
                        size = fontPixel,
                    )
                }
            }
        }
        // With trailing text, only the trailing box is weighted. The title keeps its natural width
        // with no line limit, and the trailing text fills what is left after an 8u gap. Trailing
        // text is shown as given, without tr.
        if (trailing == null) {
            // Title alone takes the remaining width, up to titleLines lines.
            Box(Modifier.weight(1f)) {
                GbaText(
                    text = tr(title),
                    color = OptionColors.headerText,
                    shadow = OptionColors.headerShadow,
                    metrics = metrics,
                    maxLines = titleLines,
                )
            }
        } else {
            // Title followed by the trailing text, aligned to the end of the row.
            GbaText(
                text = tr(title),
                color = OptionColors.headerText,
                shadow = OptionColors.headerShadow,
                metrics = metrics,
            )
            Box(Modifier.weight(1f).padding(start = u * 8), contentAlignment = Alignment.CenterEnd) {
                GbaText(
                    text = trailing,
                    color = OptionColors.headerText,
                    shadow = OptionColors.headerShadow,
                    metrics = metrics,
                )
            }
        }
        // Row measures unweighted children first, so trailingContent keeps its natural size at the
        // end. The weighted box before it only gets the leftover width.
        trailingContent()
    }
}
