package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * Paleta de tinta del HUD: texto, sombra, acento, tonos apagados, celdas y divisor.
 */
internal class HudInk(
    public val text: Color,
    public val shadow: Color,
    public val accent: Color,
    public val accentShadow: Color,
    public val onAccent: Color,
    public val muted: Color,
    public val cell: Color,
    public val cellOn: Color,
    public val divider: Color,
)
