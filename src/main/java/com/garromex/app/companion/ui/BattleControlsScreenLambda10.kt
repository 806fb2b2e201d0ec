/*
 * Adapts nine values fixed at construction into content for a BoxWithConstraints-style receiver.
 * Compose calls invoke with the scope, the Composer and an Int of change flags. The class hands
 * all of these, plus its stored values, to boxWithConstraintsLayout.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView

// Composable BoxWithConstraints content that forwards its captured values on each call.
class BattleControlsScreenLambda10(
    val captureValue: Boolean,
    val captureValue1: Int,
    val captureValue2: Float,
    val captureValue3: () -> Unit,
    val captureValue4: Boolean,
    val captureValue5: BattleInput,
    val captureValue6: MonView?,
    val captureValue7: PaddingValues,
    val captureValue8: () -> Unit,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    /**
     * Arguments are matched by name, so reordering the constructor leaves the mapping intact. The
     * scope arrives on each call and is never stored.
     */
    override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) =
        boxWithConstraintsLayout(
            captureValue = captureValue,
            captureValue1 = captureValue1,
            captureValue2 = captureValue2,
            captureValue3 = captureValue3,
            captureValue4 = captureValue4,
            captureValue5 = captureValue5,
            captureValue6 = captureValue6,
            captureValue7 = captureValue7,
            captureValue8 = captureValue8,
            scope = scope,
            composer = composer,
            changed = changed,
        )
}
