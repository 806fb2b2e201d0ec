package com.garromex.app

import android.graphics.fonts.FontFamily

/** The game fonts as FontFamilys, one per writing system. */
internal class AssetFonts(
    val pixel: FontFamily,
    val japanese: FontFamily,
    val korean: FontFamily,
    val chinese: FontFamily,
    val cyrillic: FontFamily,
)
