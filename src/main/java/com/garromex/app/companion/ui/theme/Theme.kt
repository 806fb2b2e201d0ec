package com.garromex.app.companion.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.drawLayeredBox
import com.garromex.app.companion.ui.inPx
import com.garromex.app.companion.ui.rememberGbaTextMetrics
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/**
 * The face GBA text is drawn in: the worn app font (the pixel face by default), so text measured
 * with it matches what GbaText draws.
 */
@Composable
fun pixelFontFamily(): FontFamily {
    val font = AppFonts.current
    val custom = AppFonts.custom
    return remember(font, custom) { font.family() }
}

/**
 * The app's theme around [content]: the system's dark setting is handed to [DarkMode] (its AUTO
 * setting follows it), and the Material colours follow [DarkMode.on].
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val systemDark = isSystemInDarkTheme()
    SideEffect { DarkMode.systemDark = systemDark }
    MaterialTheme(
        colorScheme = if (DarkMode.on) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}

/** The stock themes, in menu order. The first is the default; id 8 is the daisy theme the chrome
 *  wears in game with game colours on. */
val APP_THEMES: List<ThemeSpec> = listOf(
    ThemeSpec(0, "CLASSIC"),
    ThemeSpec(1, "NAVIGATOR", hue = 30f, wash = 0.5f, value = Color(0xFFC85A08), motif = ThemeMotifs.NAVIGATOR,
        tabLook = TabLook.NAV),
    ThemeSpec(2, "OCEAN", hue = 205f, wash = 0.5f, value = Color(0xFF1F6FC8), valueNight = Color(0xFF7CC0FF)),
    ThemeSpec(3, "FOREST", hue = 125f, wash = 0.5f, value = Color(0xFF2E8B3A), valueNight = Color(0xFF8FE08A)),
    ThemeSpec(4, "BLOSSOM", hue = 335f, wash = 0.5f, value = Color(0xFFD0407A), valueNight = Color(0xFFFF9CC4),
        motif = ThemeMotifs.BLOSSOM),
    ThemeSpec(5, "MIDNIGHT", hue = 245f, wash = 0.6f, value = Color(0xFF6A5CFF), valueNight = Color(0xFFB0A8FF),
        page = Color(0xFF141428), darkPage = true,
        blobs = listOf(Color(0xFF2A2A5C), Color(0xFF3A2454), Color(0xFF1C3050))),
    ThemeSpec(6, "RAINBOW", rainbow = true, motif = ThemeMotifs.RAINBOW),
    ThemeSpec(7, "SUNSET", hue = 12f, wash = 0.5f, value = Color(0xFFD84A1C), valueNight = Color(0xFFFF9A6C)),
    ThemeSpec(8, "DAISY", hue = 48f, wash = 0.4f, value = Color(0xFFB07800), valueNight = Color(0xFFFFD24A),
        motif = ThemeMotifs.SPARKLE),
)

/** One theme per [Season], offered while its date window is open. */
val SEASONAL_THEMES: List<ThemeSpec> = listOf(
    ThemeSpec(101, "LUNAR NEW YEAR", hue = 0f, wash = 0.5f, value = Color(0xFFC81E1E), motif = ThemeMotifs.LANTERN,
        season = Season.LUNAR_NEW_YEAR),
    ThemeSpec(102, "VALENTINE", hue = 345f, wash = 0.5f, value = Color(0xFFE0306A), motif = ThemeMotifs.HEART,
        season = Season.VALENTINES),
    ThemeSpec(103, "CLOVER", hue = 120f, wash = 0.5f, value = Color(0xFF1E9A3C), motif = ThemeMotifs.CLOVER,
        season = Season.ST_PATRICKS),
    ThemeSpec(104, "EASTER", hue = 285f, wash = 0.4f, value = Color(0xFF9A4CD0), motif = ThemeMotifs.EGG,
        season = Season.EASTER),
    ThemeSpec(105, "HALLOWEEN", hue = 28f, wash = 0.6f, value = Color(0xFFE07010), motif = ThemeMotifs.PUMPKIN,
        page = Color(0xFF1C1420), darkPage = true, season = Season.HALLOWEEN),
    ThemeSpec(106, "CHRISTMAS", hue = 355f, wash = 0.5f, value = Color(0xFFC0202C), motif = ThemeMotifs.TREE,
        moreMotifs = listOf(ThemeMotifs.PRESENT, ThemeMotifs.ORNAMENT), snow = true, season = Season.CHRISTMAS),
    ThemeSpec(107, "NEW YEAR", hue = 220f, wash = 0.5f, value = Color(0xFF2850C8), motif = ThemeMotifs.SPARKLE,
        moreMotifs = listOf(ThemeMotifs.SNOWFLAKE), season = Season.NEW_YEAR),
)

/** The theme with [id] among the stock, seasonal and own themes; the default theme when none has it. */
fun themeById(id: Int): ThemeSpec =
    (APP_THEMES + SEASONAL_THEMES + CustomLook.themes).firstOrNull { it.id == id } ?: APP_THEMES[0]

/** The themes the theme menu offers: the stock ones, then the user's own. */
fun availableThemes(): List<ThemeSpec> = APP_THEMES + CustomLook.themes

/** Wears [spec] and stores it as the chosen theme. */
fun pickTheme(spec: ThemeSpec) {
    ThemeStore.current?.appTheme = spec.id
    AppColors.applyTheme(spec)
}

/** Wears the stored theme. */
fun loadTheme() {
    AppColors.applyTheme(themeById(ThemeStore.current?.appTheme ?: APP_THEMES[0].id))
}

/** A GBA window: the list window's layered frame and fill, with [content] inside [padding]. */
@Composable
fun GbaWindow(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(12.dp),
    content: @Composable () -> Unit,
) {
    val u = rememberGbaTextMetrics().u
    Box(
        modifier
            .drawBehind { drawLayeredBox(OptionColors.listLayers.inPx(u.toPx()), OptionColors.listFill, 2 * u.toPx()) }
            .padding(padding),
    ) { content() }
}
