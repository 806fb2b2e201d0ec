package com.garromex.app.companion.ui.theme

import androidx.compose.ui.text.font.FontFamily
import okio.Path

/**
 * Where the app's font families come from. One implementation is set as
 * [current] before any family is asked for.
 */
interface FontSource {
    /** Readable UI face. */
    fun reading(): FontFamily

    /** Pixel face. */
    fun pixel(): FontFamily

    /** The smallest pixel type; the pixel face unless overridden. */
    fun pixelSmall(): FontFamily = pixel()

    /** Smooth face, regular or bold; the reading face unless overridden. */
    fun smooth(bold: Boolean): FontFamily = reading()

    /** The modern face, derived from [smooth] so a replaced smooth face replaces it too. */
    fun modern(): FontFamily = smooth(bold = true)

    /** A family loaded from [file]. */
    fun game(file: Path): FontFamily

    companion object {
        /**
         * Volatile so a source set on one thread is seen by every thread that later asks for a
         * family through get.
         */
        @Volatile
        var current: FontSource? = null

        /** The [current] source; throws an [IllegalStateException] when it isn't set. */
        fun get(): FontSource = current ?: error("FontSource.current isn't set")
    }
}
