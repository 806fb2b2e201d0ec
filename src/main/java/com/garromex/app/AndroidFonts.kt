/*
 * Supplies the app's font families to the shared UI through FontSource; each call builds its
 * family on demand with the application context, and game fonts come from a file given as an okio
 * path.
 */
package com.garromex.app

import android.content.Context
import androidx.compose.ui.text.font.FontFamily
import com.garromex.app.companion.ui.theme.FontSource
import okio.Path

/**
 * Schriftquellen der App, geladen ueber den Application-Kontext.
 */
class AndroidFonts(context: Context) : FontSource {
    /**
     * Only the application context is kept, so a passed activity is not held by this object.
     */
    private val app = context.applicationContext

    override fun pixel(): FontFamily = pixelFontFamily(app)

    override fun pixelSmall(): FontFamily = pixelSmallFontFamily(app)

    override fun smooth(bold: Boolean): FontFamily = atkinsonFamily(app, bold)
    override fun modern(): FontFamily = nunitoFamily(app)

    override fun reading(): FontFamily = readingFontFamily(app)

    override fun game(file: Path): FontFamily = gameFontFamily(app, file.toFile())
}
