/*
 * Supplies a fixed OptionLook palette: ink and fill colors come from GLASS_INK, GLASS_FILL and
 * GLASS_EDGE, the rest are literal ARGB values.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/** [OptionLook] con la tinta y los rellenos del HUD de vidrio. */
private object HudGlassLook : OptionLook {
    /**
     * Each value is read from GLASS_INK once, when the object is first initialized.
     */
    override val label: Color = GLASS_INK.text
    override val labelShadow: Color = GLASS_INK.shadow
    override val value: Color = GLASS_INK.accent
    override val valueShadow: Color = GLASS_INK.accentShadow
    override val muted: Color = GLASS_INK.muted
    override val mutedShadow: Color = GLASS_INK.shadow
    override val titleFill: Color = GLASS_FILL
    override val listFill: Color = GLASS_INK.cell
    /**
     * A single layer: GLASS_EDGE paired with 1.
     */
    override val listLayers = listOf(GLASS_EDGE to 1)
    override val frameDark: Color = Color(0xFF0C0F15)
    override val separatorDark: Color = Color(0x66000000)
    /**
     * The top byte is alpha, so separators are a translucent black line beside a fainter
     * translucent white one.
     */
    override val separatorLight: Color = Color(0x33FFFFFF)
    override val stripIdle: Color = Color(0x40FFFFFF)
    override val stripIdleFrame: Color = Color(0x66000000)
    override val stripLit: Color = Color(0xB3FFFFFF)
    override val stripLitFrame: Color = GLASS_INK.accent
    override val windowPadSides = 6
}
