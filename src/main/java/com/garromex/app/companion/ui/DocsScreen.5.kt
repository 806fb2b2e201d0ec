package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garromex.app.DocsApi

/**
 * Widest the reading column may grow; on wider screens the page is centered instead.
 */

/**
 * Lays out one page as a single scrolling list: header, one item per block, then the footer.
 */
@Composable
private fun DocsPageContent(
    listState: LazyListState,
    metrics: GbaTextMetrics,
    manual: DocsApi.Manual,
    page: DocsApi.Page,
    headingMetrics: GbaTextMetrics,
    source: DocsSource,
    onSelect: (String) -> Unit,
    onHold: ((String) -> Unit)?,
    uiState: DocsUiState,
) {
    // The column caps itself at [DOCS_MAX_WIDTH] and sits top-center in the full-size box.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn comes before fillMaxWidth so the fill stops at the cap; on narrower screens the
        // column takes the full width.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxHeight()
                .widthIn(max = DOCS_MAX_WIDTH)
                .fillMaxWidth(),
        ) {
        // Header: optional section name, page title and summary.
        item(key = "head") {
            // Insets are multiples of metrics.u, so they scale with the text; with u = 2.dp the
            // sides get 16.dp.
            Column(
                modifier = Modifier.padding(
                    start = metrics.u * 8, top = metrics.u * 6,
                    end = metrics.u * 8, bottom = metrics.u * 2,
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The section's name, in caps, above the page title; skipped when the
                // page has no section.
                val sectionTitle = manual.section(page.section)?.title
                if (sectionTitle != null) {
                    GbaText(
                        sectionTitle.uppercase(),
                        OptionColors.value, OptionColors.valueShadow,
                        headingMetrics,
                    )
                    Spacer(Modifier.height(metrics.u * 3))
                }
                GbaText(
                    page.title,
                    OptionColors.label, OptionColors.labelShadow,
                    metrics,
                    maxLines = 3,
                )
                Spacer(Modifier.height(metrics.u * 3))
                Text(
                    page.summary, color = OptionColors.readingMuted,
                    style = readingStyle(metrics),
                )
            }
        }

        // Blocks are keyed by position, so item identity follows the index rather than the block.
        // Int keys cannot clash with the "head" and "foot" string keys.
        page.blocks.forEachIndexed { index, block ->
            item(key = index) {
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier.padding(horizontal = metrics.u * 8),
                ) {
                    // DocBlock gets only whether a hold handler exists, not the handler itself.
                    DocBlock(
                        block, manual, metrics, headingMetrics, source, onSelect,
                        onHold != null,
                    )
                }
            }
        }

        item(key = "foot") { PageFoot(uiState, manual, page, metrics, headingMetrics) }
        }
    }
}
