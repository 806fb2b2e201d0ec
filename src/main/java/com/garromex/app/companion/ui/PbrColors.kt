package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

object PbrColors {
    val Deep = Color(0xFF142A6C)
    val Blue = Color(0xFF215B93)
    val Cyan = Color(0xFF4A9FB3)
    /**
     * The top byte is alpha: 0xE6 is about 90%, 0xD9 85%, 0x8C 55% and 0xC0 75% opaque.
     */
    val Ring = Color(0xFF34B6EE)
    val Bar = Color(0xE60F2E46)
    val Window = Color(0xD90A2940)
    val RowSelected = Color(0xFF2E5F86)
    val Rim = Color(0xFF555B5E)
    val RimInner = Color(0xFF2F5C7A)
    val GlassDark = Color(0x8C10161C)
    val GlassLight = Color(0x8C5A6670)
    /**
     * Ordered from lightest to darkest.
     */
    val Gloss = listOf(
        Color(0xFFFAFAFA), Color(0xFFE3E3E3), Color(0xFFB5B9BD), Color(0xFF778997),
    )
    val Focus = Color(0xFFC96400)
    val FocusLight = Color(0xFFF08A1C)
    val TextEdge = Color(0xCC0A1420)
    val Yellow = Color(0xFFFFD84A)
    val Muted = Color(0xFFA9BCCB)
    val Divider = Color(0xFF2E5470)

    val HpGreen = Color(0xFF14F020)
    val HpYellow = Color(0xFFF8D030)
    val HpRed = Color(0xFFF04038)
    val HpLabel = Color(0xFF9D0410)

    val Message = Color(0xC01B242F)
}
