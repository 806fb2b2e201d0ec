package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.DarkMode
import com.garromex.app.companion.ui.theme.ThemeSpec
import com.garromex.app.companion.ui.theme.UiStyles
import com.garromex.app.companion.ui.theme.themed
import com.garromex.app.companion.ui.theme.themedStylePalette

/**
 * The loading cover's colours as ARGB ints, resolved from [theme] and [night] (by default the current
 * [AppColors.chosen] and [DarkMode.on]) and the [UiStyles.current] palette. Accent is the style
 * palette's titleFill when there is one, else a fixed blue.
 */
data class LoadingCoverColors(val page: Int, val accent: Int, val text: Int) {
    companion object {
        fun of(theme: ThemeSpec = AppColors.chosen, night: Boolean = DarkMode.on): LoadingCoverColors {
            // No hue on a light page: the plain Daisy night page at night.
            val noHue = theme.hue == null && !theme.darkPage
            val page = when {
                // A dark-page theme keeps its own page by day and at night moves 40% of the way to
                // NIGHT_PAGE.
                theme.darkPage -> if (night) lerp(theme.page, NIGHT_PAGE, 0.4f) else theme.page
                // At night, a light theme with no hue uses DAISY_NIGHT_PAGE instead of a tinted
                // NIGHT_PAGE.
                night && noHue -> DAISY_NIGHT_PAGE
                night -> theme.hue?.let { themed(NIGHT_PAGE, it, theme.wash) } ?: NIGHT_PAGE
                else -> theme.page
            }
            val style = themedStylePalette(UiStyles.current, night, theme.hue, accent = theme.accentHue)
            // This colour is stored as accent, not text; a missing style palette falls back to the
            // fixed blue.
            val text = style?.titleFill ?: Color(0xFF3D6FE0)
            // A light daytime page needs dark text; otherwise the page is dark and white reads.
            val link = if (!night && !theme.darkPage) Color(0xFF1C2230) else Color.White
            return LoadingCoverColors(
                page = page.toArgb(),
                accent = text.toArgb(),
                text = link.toArgb(),
            )
        }
    }
}
