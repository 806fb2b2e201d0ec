/*
 * Carries six styling and layout inputs as a (Composer, Int) -> Unit function that forwards them,
 * then the Composer and int, to companionScreenPart78.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.ui.theme.KeyColors

/** Internal composable lambda class for CompanionScreen part 78. */
internal class CompanionScreenLambda78(
    val `$entries`: List<Any>,
    val `$accent`: Color,
    val `$rainbowBars`: RainbowColors,
    val `$colors`: KeyColors,
    val `$portraitBorder`: Boolean,
    val `$metrics`: GbaTextMetrics,
) : Function2<Composer, Int, Unit> {

    override operator fun invoke(p1: Composer, p2: Int) {
        // The argument order must follow companionScreenPart78's parameters, with the Composer and
        // int last.
        companionScreenPart78(`$entries`, `$accent`, `$rainbowBars`, `$colors`, `$portraitBorder`,
            `$metrics`, p1, p2)
    }
}
