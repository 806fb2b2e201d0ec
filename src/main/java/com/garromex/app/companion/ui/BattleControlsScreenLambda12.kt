/*
 * Wraps fourteen values captured at construction as a (Composer, Int) -> Unit content lambda, and
 * every call of it renders through battleControlsRow. The fields are read-only, so a changed value
 * needs a new instance. The nullable MonView fields and the two callbacks go through untouched,
 * null included.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView

// Composable content that forwards its captured values on each call.
class BattleControlsScreenLambda12(
    val captureValue: MonView?,
    val captureValue1: BattleInput,
    val captureValue2: Boolean,
    val captureValue3: Boolean,
    val captureValue4: Boolean,
    val captureValue5: () -> Unit,
    val captureValue6: () -> Unit,
    val captureValue7: Modifier,
    val captureValue8: Float,
    val captureValue9: MonView?,
    val captureValue10: OneTapNumbers,
    val captureValue11: Int,
    val captureValue12: Int,
    val captureValue13: Int,
) : (Composer, Int) -> Unit {
    /**
     * The override must yield Unit, so battleControlsRow has to return Unit for this expression
     * body to compile. The Composer and the change flags that Compose supplies are forwarded as
     * received, with no checks.
     */
    override fun invoke(composer: Composer, changed: Int) =
        battleControlsRow(
            captureValue = captureValue,
            captureValue1 = captureValue1,
            captureValue2 = captureValue2,
            captureValue3 = captureValue3,
            captureValue4 = captureValue4,
            captureValue5 = captureValue5,
            captureValue6 = captureValue6,
            captureValue7 = captureValue7,
            captureValue8 = captureValue8,
            captureValue9 = captureValue9,
            captureValue10 = captureValue10,
            captureValue11 = captureValue11,
            captureValue12 = captureValue12,
            captureValue13 = captureValue13,
            composer = composer,
            changed = changed,
        )
}
