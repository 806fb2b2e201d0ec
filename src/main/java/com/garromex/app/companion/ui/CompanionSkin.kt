package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import com.garromex.app.companion.ui.theme.DarkMode
import com.garromex.app.companion.ui.theme.MODERN_FAMILY
import com.garromex.app.companion.ui.theme.ThemeHue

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

/**
 * Cache of re-hued skins, keyed by the source skin, the hue and the value color,
 * so the same recolor is only built once.
 */
private val themedSkins = HashMap<Triple<SkinColors, Float, Color>, SkinColors>()

/**
 * This skin with every palette color re-hued from the modern family to [hue].
 * [value] replaces the value color as given; the value shadow is kept as it is.
 */
fun SkinColors.inTheme(hue: Float, value: Color): SkinColors = themedSkins.getOrPut(Triple(this, hue, value)) {
    // Only colors that fall in this family's hue range are candidates for re-hueing; the range is
    // passed unchanged to every call below.
    val family = MODERN_FAMILY
    // The arguments are positional, so their order must follow the SkinColors parameters. Swapping
    // two entries of the same type would compile and silently swap colors. A null button field
    // stays null.
    SkinColors(
        rehueLayers(titleLayers, family, hue),
        titleFill.rehue(family, hue),
        titleText.rehue(family, hue),
        titleShadow.rehue(family, hue),
        rehueLayers(listLayers, family, hue),
        listFill.rehue(family, hue),
        rowSelected.rehue(family, hue),
        label.rehue(family, hue),
        labelShadow.rehue(family, hue),
        value,
        valueShadow,
        tabSelectedFill.rehue(family, hue),
        tabIdleFill.rehue(family, hue),
        onBackdrop.rehue(family, hue),
        onBackdropShadow.rehue(family, hue),
        muted.rehue(family, hue),
        mutedShadow.rehue(family, hue),
        divider.rehue(family, hue),
        frameDark.rehue(family, hue),
        frameLight.rehue(family, hue),
        buttonLayers?.let { rehueLayers(it, family, hue) },
        buttonFill?.rehue(family, hue),
        buttonText?.rehue(family, hue),
        buttonShadow?.rehue(family, hue),
    )
}

private fun Color.rehue(family: ClosedFloatingPointRange<Float>, hue: Float): Color =
    with(ThemeHue) { this@rehue.rehue(family, hue) }

/**
 * Layer order and sizes are kept; only each color changes.
 */
private fun rehueLayers(
    layers: List<Pair<Color, Int>>,
    family: ClosedFloatingPointRange<Float>,
    hue: Float,
): List<Pair<Color, Int>> = layers.map { (color, size) -> color.rehue(family, hue) to size }
