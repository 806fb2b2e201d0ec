package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garromex.app.DocsApi

val DOCS_MAX_WIDTH = 760.dp

// ----- Table -----

@Composable
private fun DocTable(
    table: DocsApi.Block.Table,
    m: GbaTextMetrics,
    bodyFa: GbaTextMetrics,
    uriHandler: (DocsApi.Span) -> Unit,
    hasAbsolute: Boolean,
) {
    // first column a touch narrower, the rest equal
    val weights = List(table.head.size) { i -> if (i == 0 && table.head.size > 1) 0.8f else 1.4f }
    Column(Modifier.fillMaxWidth().padding(vertical = m.u * 4f)) {
        // header row
        Row(
            Modifier.fillMaxWidth().background(OptionColors.readingCode)
                .padding(vertical = m.u * 3f),
            verticalAlignment = Alignment.Top,
        ) {
            // Header cells are flattened to plain text, so their spans lose link handling, and are
            // capped at two lines.
            table.head.forEachIndexed { i, cell ->
                GbaText(
                    cell.joinToString("") { it.text }, OptionColors.label, OptionColors.labelShadow,
                    bodyFa, Modifier.weight(weights[i]).padding(horizontal = m.u * 4f),
                    maxLines = 2,
                )
            }
        }
        table.rows.forEach { row ->
            Row(
                Modifier.fillMaxWidth()
                    .drawRowDividerBehind(m)
                    .padding(vertical = m.u * 3f),
                verticalAlignment = Alignment.Top,
            ) {
                // Body rows may have more cells than the header; cells past the header width fall
                // back to weight 1f instead of failing the lookup. With three header columns the
                // weights are 0.8, 1.4, 1.4, so the first column gets about 22% of the row.
                row.forEachIndexed { i, cell ->
                    Paragraph(cell, m, uriHandler, hasAbsolute,
                        Modifier.weight(weights.getOrElse(i) { 1f }).padding(horizontal = m.u * 4f), 0.56f)
                }
            }
        }
    }
}
