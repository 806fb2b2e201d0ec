package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/** One action of a summary: its label, colors, optional badge and click handler. */
class SummaryAction(
    val label: String,
    val fill: Color,
    val frame: Color,
    val badge: String? = null,
    val onClick: () -> Unit,
)
