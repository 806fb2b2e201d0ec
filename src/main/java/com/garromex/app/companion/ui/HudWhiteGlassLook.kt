package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * The hud's white-glass look: the ink tones come from [WHITE_INK], the title well from
 * [WHITE_FILL] and the list layer from [WHITE_EDGE]; the chrome colors are fixed here.
 */
private object HudWhiteGlassLook : OptionLook {
    override val label = WHITE_INK.text
    override val labelShadow = WHITE_INK.shadow
    override val value = WHITE_INK.accent
    override val valueShadow = WHITE_INK.accentShadow
    override val muted = WHITE_INK.muted
    override val mutedShadow = WHITE_INK.shadow
    override val titleFill = WHITE_FILL
    override val listFill = WHITE_INK.cell
    override val listLayers = listOf(WHITE_EDGE to 1)
    override val frameDark = Color(0xFF3A404C)
    /**
     * Narrowed to Int so the ARGB Int overload is used; the color is black at 0x40 alpha.
     */
    override val separatorDark = Color(0x40000000L.toInt())
    override val separatorLight = Color(0x80FFFFFF)
    override val stripIdle = Color(0xE6E4E7EE)
    override val stripIdleFrame = Color(0xFF9AA2B2)
    override val stripLit = Color(0xE6FFFFFF)
    override val stripLitFrame = WHITE_INK.accent
    /**
     * Same side padding as HudWindowLook.
     */
    override val windowPadSides = 6
}
