package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.times
import com.garromex.app.companion.i18n.tr

@Composable
private fun LibrarySearchDialogContent(
    query: String,
    onQueryChange: (String) -> Unit,
    sub: GbaTextMetrics,
    body: GbaTextMetrics,
    onDone: () -> Unit
) {
    Column(verticalArrangement = Arrangement.Top) {
        OptionTextField(
            value = query,
            onValueChange = onQueryChange,
            m = sub,
            modifier = Modifier.padding(horizontal = 8 * body.u, vertical = 2 * body.u),
            hint = tr("SEARCH GAMES"),
            leadingIcon = PixelIcons.search,
            focusOnInstantHint = true
        )
        // Clearing also closes the dialog, reporting the empty query before onDone runs.
        OptionLine(
            label = tr("CLEAR"),
            tint = null,
            selected = false,
            m = body,
            rowHeight = body.rowHeight * 1.3f,
            onClick = { onQueryChange(""); onDone() }
        )
        // DONE is drawn as the selected line.
        OptionLine(
            label = tr("DONE"),
            tint = null,
            selected = true,
            m = body,
            rowHeight = body.rowHeight * 1.3f,
            onClick = onDone
        )
    }
}

@Composable
fun LibrarySearchStrip(query: String, m: GbaTextMetrics, onSearch: () -> Unit, onQuery: (String) -> Unit) {
    // Whitespace-only queries count as blank, so the strip shows only while a non-blank search is
    // set.
    if (query.isBlank()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = LibraryMargin)
            .padding(bottom = 4 * m.u),
        horizontalArrangement = Arrangement.spacedBy(4 * m.u),
        verticalAlignment = Alignment.Top
    ) {
        // Weighted without fill, this button only takes the width left after CLEAR is measured, so
        // a long query cannot push CLEAR off the row.
        OptionButton(
            text = "${tr("SEARCH")}: $query",
            m = m,
            modifier = Modifier.weight(1f, fill = false),
            onClick = onSearch
        )
        OptionButton(
            text = tr("CLEAR"),
            m = m,
            onClick = { onQuery("") }
        )
    }
}
