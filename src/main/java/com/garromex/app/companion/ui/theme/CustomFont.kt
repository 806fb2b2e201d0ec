package com.garromex.app.companion.ui.theme

import androidx.compose.ui.text.font.FontFamily
import okio.Path

/** A user-supplied font file. [capHeight] is used to scale it against
 *  the PIXEL font. Two custom fonts are equal when they share a file. */
class CustomFont(override val label: String, val file: Path, val capHeight: Float) : FontChoice {
    override val pixel: Boolean get() = false

    /**
     * A font whose cap height equals PIXEL's gets 0.9; one twice as tall gets 0.45.
     */
    override val sizeScale: Float get() = AppFont.PIXEL.capHeight * 0.9f / capHeight

    /** The loaded face for the file, or the smooth face when it can't be loaded. */
    override fun family(): FontFamily = FontSource.get().game(file)
        ?: FontSource.get().smooth(false)

    /**
     * Label and capHeight are ignored; hashCode uses the file to match.
     */
    override fun equals(other: Any?): Boolean = other is CustomFont && other.file == file
    override fun hashCode(): Int = file.hashCode()
}
