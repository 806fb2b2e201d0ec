/*
 * Keeps the text, font, colour and measurer inputs as fields and, when called inside a
 * BoxWithConstraints, passes them with the constraint scope, composer and change flags to
 * battleControlsGen5TextFit.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import kotlin.jvm.functions.Function3

class BattleControlsGen5TextLambda(
    val text: String,
    val fontSize: Int,
    val density: Density,
    val fontFamily: FontFamily,
    val bold: Boolean,
    val italic: Boolean,
    val colorA: Long,
    val colorB: Long,
    val colorC: Long,
    val measurer: TextMeasurer
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {

    /**
     * scope is the only per-call layout input, because every other argument is a stored field.
     */
    override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) = battleControlsGen5TextFit(text, fontSize, density, fontFamily, bold,
            italic, colorA, colorB, colorC, measurer, scope, composer, changed)
}
