/*
 * Wraps two Ints, a String, a Long, a TextStyle and a TextMeasurer as content for a
 * BoxWithConstraints-style scope. It forwards them with the per-call scope, Composer and change
 * flags to battleTextMeasure.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

// Composable BoxWithConstraints content that forwards its captured values on each call.
class BattleControlsScreenLambda27(
    val captureValue: Int,
    val captureValue1: Int,
    val captureValue2: String,
    val captureValue3: Long,
    val captureValue4: TextStyle,
    val captureValue5: TextMeasurer,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    /**
     * The scope is supplied by Compose on each call and is not kept. The TextMeasurer instance is
     * shared with whoever built this object.
     */
    override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) =
        battleTextMeasure(
            captureValue = captureValue,
            captureValue1 = captureValue1,
            captureValue2 = captureValue2,
            captureValue3 = captureValue3,
            captureValue4 = captureValue4,
            captureValue5 = captureValue5,
            scope = scope,
            composer = composer,
            changed = changed,
        )
}
