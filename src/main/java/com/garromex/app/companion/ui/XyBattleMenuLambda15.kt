/*
 * Captures text-drawing inputs (size, weight, width bounds, density, two colors, a text measurer)
 * and passes them, together with the BoxWithConstraintsScope it is called in, to
 * xyBattleMenuLambda15.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density

/**
 * color and background are Long values, not Color objects, and are passed on unchanged.
 */
class XyBattleMenuLambda15(
    val size: Float,
    val weight: FontWeight,
    val text: String,
    val minWidth: Float,
    val maxWidth: Float,
    val density: Density,
    val color: Long,
    val background: Long,
    val measurer: TextMeasurer,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        xyBattleMenuLambda15(
            size, weight, text, minWidth, maxWidth, density, color, background, measurer,
            scope, composer, changed,
        )
    }
}
