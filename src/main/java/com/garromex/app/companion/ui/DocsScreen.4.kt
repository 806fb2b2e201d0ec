package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.AnnotatedString
import com.garromex.app.DocsApi

/** GBA text rows: value (optional), label, and a dim reading line. */
@Composable
private fun DocsRow(
    value: String?,
    label: String,
    reading: AnnotatedString,
    labelMetrics: GbaTextMetrics,
    valueMetrics: GbaTextMetrics,
    divider: Boolean,
    onClick: () -> Unit,
) {
    val unit = labelMetrics.u
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .soundClickable(onClick = onClick)
                .then(if (divider) Modifier.drawRowDividerBehind(labelMetrics) else Modifier)
                .padding(horizontal = unit * 8, vertical = unit * 5),
        verticalArrangement = Arrangement.spacedBy(unit * 2),
    ) {
        // A null or empty value leaves out the value line entirely.
        if (!value.isNullOrEmpty()) {
            GbaText(value, OptionColors.value, OptionColors.valueShadow, valueMetrics)
        }
        GbaText(label, OptionColors.label, OptionColors.labelShadow, labelMetrics, maxLines = 2)
        if (reading.isNotEmpty()) {
            Text(
                text = reading,
                color = OptionColors.readingMuted,
                maxLines = 3,
                style = readingStyle(labelMetrics, 0.56f),
            )
        }
    }
}

private fun Modifier.drawRowDividerBehind(metrics: GbaTextMetrics): Modifier =
    drawBehind {
        // The divider is one unit thick and inset four units from the start.
        drawRowDivider(
            OptionColors.divider,
            metrics.u.toPx(),
            4 * metrics.u.toPx(),
        )
    }

/// A docs page in a reading-paper option window. Links inside the text: same-page heading anchors
/// scroll in place, links to other pages open that page at their anchor, and external URLs go to
/// [onExternalLink].
@Composable
private fun DocsPage(
    state: DocsUiState,
    manual: DocsApi.Manual,
    page: DocsApi.Page,
    metrics: GbaTextMetrics,
    source: DocsSource,
    onExternalLink: ((String) -> Unit)?,
) {
    // Keyed on the slug, so each newly opened page starts at the top.
    val listState = remember(page.slug) { LazyListState() }
    val chrome = rememberGbaTextMetrics(1f)
    LaunchedEffect(page.slug, state.anchor) {
        val anchor = state.anchor ?: return@LaunchedEffect
        val index = page.blocks.indexOfFirst { it is DocsApi.Block.Heading && it.id == anchor }
        // The list index is the block index plus one, so a heading at block 0 scrolls to item 1.
        // When no heading carries the anchor, the list stays where it is.
        if (index >= 0) listState.scrollToItem(index + 1)
        // The anchor is cleared even when no heading matched. Clearing it restarts this effect,
        // which then returns early, and the same link can be followed again later.
        state.anchor = null
    }
    val onSpanClick: (DocsApi.Span) -> Unit =
        remember(state, page, onExternalLink) {
            { span ->
                when {
                    // Same-page anchors are checked first. A same-page link without an anchor
                    // falls through to open, and external links do nothing while onExternalLink is
                    // null.
                    span.page == page.slug && span.anchor != null -> state.anchor = span.anchor
                    span.page != null -> state.open(span.page, span.anchor)
                    span.href != null -> onExternalLink?.invoke(span.href)
                }
            }
        }
    OptionListWindow(
        metrics = metrics,
        modifier = Modifier.fillMaxSize(),
        colors = OptionColors.readingPaper,
    ) {
        DocsPageBody(listState, metrics, manual, page, chrome, source, onSpanClick, onExternalLink, state)
    }
}
