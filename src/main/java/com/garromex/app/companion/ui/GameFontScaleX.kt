package com.garromex.app.companion.ui

import com.garromex.app.companion.ui.theme.AppFonts

/**
 * The horizontal scale game text of [m] is drawn at: 1 in a pixel face; a smooth face, sized up
 * by its optical scale, is drawn narrower by as much, so a label keeps the pixel face's width.
 */
fun gameFontScaleX(m: GbaTextMetrics): Float =
    if (AppFonts.current.pixel) 1f else m.px / m.fontPixel
