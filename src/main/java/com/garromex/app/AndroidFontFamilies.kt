package com.garromex.app

import android.content.Context
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** The app's font families, loaded once each from the font files in the app's assets. */
private val assetFamilies = ConcurrentHashMap<String, FontFamily>()

private fun assetFamily(context: Context, path: String, weight: FontWeight = FontWeight.Normal): FontFamily =
    assetFamilies.getOrPut(path) { FontFamily(Font(path, context.assets, weight)) }

/** The pixel face. */
fun pixelFontFamily(context: Context): FontFamily = assetFamily(context, "fonts/pixel.ttf")

/** The smallest pixel type; it ships as the same file as the pixel face. */
fun pixelSmallFontFamily(context: Context): FontFamily = assetFamily(context, "fonts/pixel.ttf")

/** The smooth face, regular or [bold]. */
fun atkinsonFamily(context: Context, bold: Boolean): FontFamily =
    if (bold) assetFamily(context, "fonts/atkinson_bold.ttf", FontWeight.Bold)
    else assetFamily(context, "fonts/atkinson_regular.ttf")

/** The modern face. */
fun nunitoFamily(context: Context): FontFamily = assetFamily(context, "fonts/nunito.ttf", FontWeight.Bold)

/** The readable UI face. */
fun readingFontFamily(context: Context): FontFamily = assetFamily(context, "fonts/atkinson_regular.ttf")

/** A family from a font file the user imported. */
fun gameFontFamily(context: Context, file: File): FontFamily = FontFamily(Font(file))
