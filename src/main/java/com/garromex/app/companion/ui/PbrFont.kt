package com.garromex.app.companion.ui

import android.graphics.Typeface
import androidx.compose.ui.text.font.FontFamily
import com.garromex.app.companion.ui.theme.FontSource

/** The PBR look's type: the modern face of [FontSource], like the other families. */
object PbrFont {
    /** Character columns of a body row of the fight panel. */
    const val BODY_COLS = 36

    val family: FontFamily get() = FontSource.get().modern()

    /** The platform face used to measure text outside Compose (bold sans, as the modern face is). */
    val androidTypeface: Typeface get() = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
}
