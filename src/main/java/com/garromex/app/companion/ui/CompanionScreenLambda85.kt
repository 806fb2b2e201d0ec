/*
 * Captures a row list, a base colour, rainbow and key colour sets, an enabled flag and text
 * metrics, and forwards them unchanged to keyColorsRowContent when Compose invokes this body.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.ui.theme.KeyColors

class CompanionScreenLambda85(
    private val rows: List<*>?,
    private val color: Color,
    private val rainbow: RainbowColors?,
    private val keyColors: KeyColors?,
    private val enabled: Boolean,
    private val metrics: GbaTextMetrics?,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        keyColorsRowContent(rows, color, rainbow, keyColors, enabled, metrics, composer, changed)
    }
}
