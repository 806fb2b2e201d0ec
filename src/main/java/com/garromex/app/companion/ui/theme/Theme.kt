package com.garromex.app.companion.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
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
