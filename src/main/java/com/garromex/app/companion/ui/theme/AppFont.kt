package com.garromex.app.companion.ui.theme

import androidx.compose.ui.text.font.FontFamily

/**
 * Live UI font. Smoothed glyphs render visibly smaller than the pixel font at the same point size,
 * so each font carries [sizeScale] to optically match the chosen APP SIZE.
 */
enum class AppFont(override val label: String, val capHeight: Float) : FontChoice {
    PIXEL("PIXEL", 0.5625f),
    /**
     * Example: SMOOTH scales by 0.90 × 0.5625 / 0.668 ≈ 0.758.
     */
    SMOOTH("SMOOTH", 0.668f),
    SMOOTH_BOLD("SMOOTH BOLD", 0.668f),
    SYSTEM("SYSTEM", 0.7110f),
    PIXEL_SMALL("PIXEL SMALL", 0.5f),
    MODERN("MODERN", 0.705f),
    CUSTOM("CUSTOM", 0.7f),
    ;

    override val pixel: Boolean
        get() = this == PIXEL || this == PIXEL_SMALL

    /**
     * Optical size multiplier: scales every font so its *visual* size tracks PIXEL's visual size at
     * the same APP SIZE, derived from the measured glyph height (`capHeight`). CUSTOM delegates to
     * the imported font's own scale, or to SMOOTH's until one is imported.
     */
    override val sizeScale: Float
        get() =
            when {
                // Both pixel fonts stay at 1, so PIXEL_SMALL's smaller capHeight is not
                // compensated.
                pixel -> 1f
                // Until a font is imported, CUSTOM uses SMOOTH's scale, matching the family
                // fallback below.
                this == CUSTOM -> AppFonts.custom?.sizeScale ?: SMOOTH.sizeScale
                else -> 0.90f * PIXEL.capHeight / capHeight
            }

    override fun family(): FontFamily =
        when (this) {
            PIXEL -> FontSource.get().pixel()
            PIXEL_SMALL -> FontSource.get().pixelSmall()
            SMOOTH -> FontSource.get().smooth(false)
            SMOOTH_BOLD -> FontSource.get().smooth(true)
            SYSTEM -> FontFamily.SansSerif
            MODERN -> FontSource.get().modern()
            CUSTOM -> AppFonts.custom?.family() ?: FontSource.get().smooth(false)
        }

    companion object {
        /** The shipped default. */
        val DEFAULT: AppFont
            get() = PIXEL_SMALL

        /**
         * CUSTOM is left out of the menu. DEFAULT comes first, so PIXEL_SMALL leads the list.
         */
        val menu: List<AppFont> = listOf(DEFAULT, PIXEL, MODERN, SMOOTH, SMOOTH_BOLD, SYSTEM)
    }
}
