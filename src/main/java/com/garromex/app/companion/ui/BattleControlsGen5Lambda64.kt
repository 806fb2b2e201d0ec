/*
 * Bundles a string, a line limit, a density, a font family, a TextMeasurer and three colors held
 * as Long values. When it is invoked with a BoxWithConstraintsScope receiver,
 * battleControlsGen5Lambda64 receives that scope together with the captured values.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density

class BattleControlsGen5Lambda64(val text: String, val maxLines: Int, val density: Density, val fontFamily: FontFamily, val flag: Boolean, val flag1: Boolean, val color: Long, val color1: Long, val color2: Long, val measurer: TextMeasurer) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    override fun invoke(p1: BoxWithConstraintsScope, p2: Composer, p3: Int) {
        battleControlsGen5Lambda64(text, maxLines, density, fontFamily, flag, flag1, color, color1, color2, measurer, p1, p2, p3)
    }
}
