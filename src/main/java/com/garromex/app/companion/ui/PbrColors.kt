/*
 * Fixed ARGB palette shared by UI code; entries such as bar, window, the glass pair and Message
 * carry partial alpha, so whatever is drawn beneath shows through.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

object PbrColors {
    val deep = Color(0xFF142A6C)
    val blue = Color(0xFF215B93)
    val cyan = Color(0xFF4A9FB3)
    val ring = Color(0xFF34B6EE)
    val bar = Color(0xE60F2E46)
    val window = Color(0xD90A2940)
    val rowSelected = Color(0xFF2E5F86)
    val rim = Color(0xFF555B5E)
    val rimInner = Color(0xFF2F5C7A)
    val glassDark = Color(0x8C10161C)
    val glassLight = Color(0x8C5A6670)
    /**
     * Four gloss stops, ordered from lightest to darkest.
     */
    val gloss = listOf(
        Color(0xFFFAFAFA), Color(0xFFE3E3E3), Color(0xFFB5B9BD), Color(0xFF778997),
    )
    val focus = Color(0xFFC96400)
    val focusLight = Color(0xFFF08A1C)
    val textEdge = Color(0xCC0A1420)
    val yellow = Color(0xFFFFD84A)
    val muted = Color(0xFFA9BCCB)
    val divider = Color(0xFF2E5470)

    /**
     * Health colors in green, yellow, red order; hpLabel is a separate, darker red.
     */
    val hpGreen = Color(0xFF14F020)
    val hpYellow = Color(0xFFF8D030)
    val hpRed = Color(0xFFF04038)
    val hpLabel = Color(0xFF9D0410)

    val Message = Color(0xC01B242F)
}
