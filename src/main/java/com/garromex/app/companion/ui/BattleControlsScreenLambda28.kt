/*
 * Holds a String, a Long, a TextStyle, a Modifier and four Ints. Each time Compose calls it, it
 * hands them with the Composer and change flags to battleText.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

// Composable content that forwards its captured values on each call.
class BattleControlsScreenLambda28(
    val captureValue: String,
    val captureValue1: Long,
    val captureValue2: TextStyle,
    val captureValue3: Int,
    val captureValue4: Int,
    val captureValue5: Modifier,
    val captureValue6: Int,
    val captureValue7: Int,
) : (Composer, Int) -> Unit {
    /**
     * Arguments go by name, so each field reaches the parameter of the same name regardless of
     * declaration order. Nothing is transformed on the way.
     */
    override fun invoke(composer: Composer, changed: Int) =
        battleText(
            captureValue = captureValue,
            captureValue1 = captureValue1,
            captureValue2 = captureValue2,
            captureValue3 = captureValue3,
            captureValue4 = captureValue4,
            captureValue5 = captureValue5,
            captureValue6 = captureValue6,
            captureValue7 = captureValue7,
            composer = composer,
            changed = changed,
        )
}
