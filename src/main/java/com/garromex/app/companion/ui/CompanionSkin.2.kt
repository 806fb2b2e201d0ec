package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.ui.theme.MODERN_FAMILY
import com.garromex.app.companion.ui.theme.ThemeHue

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
