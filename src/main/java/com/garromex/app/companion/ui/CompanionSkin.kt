package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import com.garromex.app.companion.ui.theme.DarkMode

/**
 * Per-theme token set: font, shadow treatment, surface role colors and
 * HUD treatment for the companion chrome.
 */
class CompanionSkin(
    /** Theme id. */
    val id: String,
    /** Anti-aliased props vs the hard pixel dither. */
    val smooth: Boolean = false,
    /** Font family override for the companion chrome. Null keeps the
     * default font. */
    val font: FontFamily? = null,
    /** Multiplier applied to the companion chrome's HUD text. */
    val fontScale: Float = 1f,
    /** Face-shadow treatment for the D-pad and face buttons. */
    val shadow: SkinShadow = SkinShadow.PIXEL,
    /** Route face-button faces through a linear gradient. */
    val gradientFaces: Boolean = false,
    /** Exempt the face-button faces from the global stipple dither. */
    val flatFaces: Boolean = false,
    /** The surface role colors. Null keeps the default colors. */
    val colors: SkinColors? = null,
    /** Whether [colors] also apply in dark mode. False scopes them to
     * light mode only. Explicit [darkColors] take precedence in dark
     * mode. */
    val darkToo: Boolean = true,
    /** Chrome-wide HUD surface treatment. Null = none. */
    val hud: SkinHud? = null,
    /** Dark-mode variant of the role colors. Null = [colors] apply in
     * dark mode as gated by [darkToo]. */
    val darkColors: SkinColors? = null,
    /** Scale multiplier for this skin's tiles; 1f = unchanged. */
    val radiusScale: Float = 1f,
    /** Multiplier on the frame dimensions; 1f = unchanged. */
    val frameScale: Float = 1f,
    /** The drop shadow's color; null = no drop shadow. */
    val dropShadow: Color? = null
) {
    /** The colors in effect right now: in dark mode the dark variant
     * wins when present; otherwise the base colors, gated by [darkToo]
     * in dark mode. */
    val activeColors: SkinColors?
        get() = when {
            // In dark mode a non-null darkColors always wins, even when darkToo is false. Without
            // it, darkToo true falls back to colors and false yields null, meaning default colors.
            // Example: colors set, darkColors null, darkToo false gives colors in light mode and
            // null in dark mode. Outside dark mode, darkToo and darkColors are ignored.
            DarkMode.on -> darkColors ?: if (darkToo) colors else null
            else -> colors
        }
}
