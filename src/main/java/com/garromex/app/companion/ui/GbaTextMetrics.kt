package com.garromex.app.companion.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Groups the sizes for drawing GBA-style text at one scale, so font, line and row stay consistent.
 */
class GbaTextMetrics(
    /** Physical pixels per GBA pixel. */
    val px: Int,
    /** One GBA pixel, in dp. */
    val u: Dp,
    /** Font size of the GBA text. */
    val fontSize: TextUnit,
    /** One GBA pixel, as a plain float. */
    val fontPixel: Float,
    /** Height of one text line. */
    val lineHeight: Dp,
    /** Height of one row of text. */
    val rowHeight: Dp,
)
