/*
 * Keeps everything needed to lay out one string of text (density, font weight and family, size,
 * line height, letter spacing, color, a TextMeasurer and the string) and, when called with a
 * layout scope, a Composer and an Int, hands it all to pbrLookLambda31.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density

/**
 * All fields are read-only and set here, so every call passes the same values; color stays a raw
 * Long, not a Color.
 */
internal class PbrLookKtExternalSyntheticLambda31(val density: Density,
                                                  val weight: FontWeight,
                                                  val text: String,
                                                  val color: Long,
                                                  val fontSize: Float,
                                                  val lineHeight: Float,
                                                  val measurer: TextMeasurer,
                                                  val letterSpacing: Float,
                                                  val family: FontFamily): Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    override fun invoke(p1: BoxWithConstraintsScope, p2: Composer, p3: Int) = pbrLookLambda31(this.density, this.weight, this.text, this.color, this.fontSize, this.lineHeight, this.measurer, this.letterSpacing, this.family, p1, p2, p3)
}
