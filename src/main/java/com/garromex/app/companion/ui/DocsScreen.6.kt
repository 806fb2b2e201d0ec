package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import com.garromex.app.DocsApi
import com.garromex.app.companion.i18n.tr

/** ページ末尾の区切り線と、前後ページへ移る戻る／次へのリンク。 */
@Composable
private fun PageFoot(
    state: DocsUiState,
    manual: DocsApi.Manual,
    page: DocsApi.Page,
    metrics: GbaTextMetrics,
    valueMetrics: GbaTextMetrics,
) {
    // Either neighbour may be null, and a spacer then takes its slot.
    val previous = manual.previous(page.slug)
    val next = manual.next(page.slug)

    Column(
        modifier = Modifier.padding(metrics.u * 8f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Separator(metrics, Modifier.fillMaxWidth())
        Spacer(Modifier.height(metrics.u * 8f))
        // IntrinsicSize.Min: 両リンクの高さを高い方に揃える。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(metrics.u * 8f),
            verticalAlignment = Alignment.Top,
        ) {
            if (previous != null) {
                FootLink(
                    value = tr("PREVIOUS"),
                    label = previous.title,
                    metrics = metrics,
                    valueMetrics = valueMetrics,
                    modifier = Modifier.weight(1f),
                    onClick = { state.open(previous.slug) },
                )
            } else {
                // The empty weighted slot keeps a lone link at half width and on its own side, so
                // NEXT stays on the right when there is no previous page.
                Spacer(Modifier.weight(1f))
            }
            if (next != null) {
                FootLink(
                    value = tr("NEXT"),
                    label = next.title,
                    metrics = metrics,
                    valueMetrics = valueMetrics,
                    modifier = Modifier.weight(1f),
                    alignEnd = true,
                    onClick = { state.open(next.slug) },
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun FootLink(
    value: String,
    label: String,
    metrics: GbaTextMetrics,
    valueMetrics: GbaTextMetrics,
    modifier: Modifier,
    alignEnd: Boolean = false,
    onClick: () -> Unit,
) {
    // fillMaxHeight takes the Row's intrinsic height, so both windows match the taller one.
    // drawWindow and soundClickable come before padding, so the window and the click area cover
    // the padded box.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .drawWindow(metrics)
            .soundClickable(onClick = onClick)
            .padding(horizontal = metrics.u * 8f, vertical = metrics.u * 5f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start,
    ) {
        GbaText(
            text = value,
            color = OptionColors.value,
            shadow = OptionColors.valueShadow,
            metrics = valueMetrics,
        )
        Spacer(Modifier.height(metrics.u * 2f))
        // Long titles stop at two lines.
        GbaText(
            text = label,
            color = OptionColors.label,
            shadow = OptionColors.labelShadow,
            metrics = metrics,
            maxLines = 2,
        )
    }
}

/**
 * Drawn behind the content so the text sits on the window. Layer offsets and the border are in
 * units of m.u converted to pixels, so they scale with the text.
 */
private fun Modifier.drawWindow(m: GbaTextMetrics): Modifier = drawBehind {
    drawLayeredBox(
        layers = OptionColors.titleLayers.inPx(m.u.toPx()),
        fill = OptionColors.titleFill,
        border = 3f * m.u.toPx(),
    )
}
