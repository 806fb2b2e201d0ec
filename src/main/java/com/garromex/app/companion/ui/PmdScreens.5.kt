package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Lays out two text items side by side; the left one takes the remaining width. */
@Composable
private fun PmdStatLine(left: String, right: String, tk: GbaTextMetrics) {
    // Top alignment keeps both texts level with each other even if one grows taller.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Row measures the unweighted right text first, so it keeps its full width and sits flush
        // against the end.
        PmdText(left, tk, modifier = Modifier.weight(1f))
        PmdText(right, tk)
    }
}
