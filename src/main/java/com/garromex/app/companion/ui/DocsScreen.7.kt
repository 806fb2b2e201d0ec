package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity

import com.garromex.app.DocsApi
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

private val NOTE_TAGS = mapOf(
    "tip" to tk("TIP"),
    "note" to tk("NOTE"),
    "warning" to tk("HEADS UP"),
)

@Composable
private fun DocBlock(
    block: DocsApi.Block,
    manual: DocsApi.Manual,
    metrics: GbaTextMetrics,
    altMetrics: GbaTextMetrics,
    source: DocsSource,
    onLink: (DocsApi.Span) -> Unit,
    navEnabled: Boolean,
) {
    when (block) {
        is DocsApi.Block.Heading -> if (block.level == 2) {
            Column(Modifier.fillMaxWidth().padding(top = metrics.u * 12, bottom = metrics.u * 4)) {
                Separator(metrics, Modifier.fillMaxWidth())
                Spacer(Modifier.height(metrics.u * 8))
                GbaText(
                    block.text, OptionColors.label, OptionColors.labelShadow, metrics,
                    maxLines = 3,
                )
            }
        } else {
            GbaText(
                block.text, OptionColors.label, OptionColors.labelShadow, altMetrics,
                modifier = Modifier.padding(top = metrics.u * 8, bottom = metrics.u * 2),
                maxLines = 3,
            )
        }
        is DocsApi.Block.Paragraph -> Paragraph(
            block.spans, metrics, onLink, navEnabled,
            modifier = Modifier.padding(vertical = metrics.u * 3),
        )
        is DocsApi.Block.Bullets -> Column(Modifier.padding(vertical = metrics.u * 2)) {
            val style = readingStyle(metrics)
            // The line height is converted to dp so the square marker below can be placed at half
            // a line.
            val lineHeight = with(LocalDensity.current) { style.lineHeight.toDp() }
            block.items.forEachIndexed { i, blocks ->
                Row(
                    Modifier.padding(vertical = metrics.u),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Ordered markers get 16u instead of 12u to leave room for the number text.
                    Box(
                        Modifier.width(if (block.ordered) metrics.u * 16 else metrics.u * 12),
                    ) {
                        // Numbering starts at block.start: with start = 3, the items read "3.",
                        // "4.", and so on.
                        if (block.ordered) {
                            // The top padding of 3u matches the vertical padding of a Paragraph
                            // block, so the number lines up with the item's first text line.
                            Text(
                                "${block.start + i}.",
                                modifier = Modifier.padding(top = metrics.u * 3),
                                color = OptionColors.value,
                                style = style,
                            )
                        } else {
                            // Centers the square on the item's first text line.
                            Box(
                                Modifier
                                    .padding(top = metrics.u * 3 + lineHeight / 2 - metrics.u)
                                    .size(metrics.u * 2)
                                    .background(OptionColors.value),
                            )
                        }
                    }
                    Column(Modifier.weight(1f)) {
                        blocks.forEach {
                            // Each item holds its own blocks, rendered recursively with the same
                            // settings, so nested lists and notes indent inside the marker column.
                            DocBlock(it, manual, metrics, altMetrics, source, onLink, navEnabled)
                        }
                    }
                }
            }
        }
        is DocsApi.Block.Image -> DocImage(block, manual, metrics, altMetrics, source)
        is DocsApi.Block.Note -> Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = metrics.u * 4)
                .height(IntrinsicSize.Min)
                .background(OptionColors.noteFill(block.kind)),
            verticalAlignment = Alignment.Top,
        ) {
            // The bar can fill the note's full height only because the Row is sized with
            // IntrinsicSize.Min; this makes the Row as tall as its content column.
            Box(
                Modifier
                    .width(metrics.u * 2)
                    .fillMaxHeight()
                    .background(OptionColors.noteBar(block.kind)),
            )
            Column(
                Modifier
                    .weight(1f)
                    .padding(
                        start = metrics.u * 6,
                        end = metrics.u * 6,
                        top = metrics.u * 4,
                        bottom = metrics.u * 4,
                    ),
            ) {
                // Unknown note kinds fall back to the "note" tag, so getValue only needs the
                // "note" key to exist in NOTE_TAGS.
                GbaText(
                    tr(NOTE_TAGS[block.kind] ?: NOTE_TAGS.getValue("note")),
                    OptionColors.muted, OptionColors.mutedShadow, altMetrics,
                )
                block.blocks.forEach {
                    DocBlock(it, manual, metrics, altMetrics, source, onLink, navEnabled)
                }
            }
        }
        is DocsApi.Block.Table -> DocTable(block, metrics, altMetrics, onLink, navEnabled)
        DocsApi.Block.Rule -> Separator(metrics, Modifier.fillMaxWidth().padding(vertical = metrics.u * 8))
    }
}
