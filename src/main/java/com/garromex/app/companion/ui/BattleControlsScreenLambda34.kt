/*
 * Stores fourteen values and, whenever Compose invokes it as (Composer, Int) -> Unit content,
 * passes them with the Composer and change flags to battleButtonsSecond. Its fields match Lambda31
 * in type and order, so choosing between the two classes is what picks battleButtons or
 * battleButtonsSecond.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView

// Composable content that forwards its captured values on each call.
class BattleControlsScreenLambda34(
    val captureValue: List<*>,
    val captureValue1: BattleInput,
    val captureValue2: Boolean,
    val captureValue3: Boolean,
    val captureValue4: Modifier,
    val captureValue5: () -> Unit,
    val captureValue6: Boolean,
    val captureValue7: MonView?,
    val captureValue8: MonView?,
    val captureValue9: Int?,
    val captureValue10: OneTapNumbers,
    val captureValue11: Int,
    val captureValue12: Int,
    val captureValue13: Int,
) : (Composer, Int) -> Unit {
    /**
     * No value is read or checked here. The OneTapNumbers object, the Modifier and the callback go
     * through by reference, and the nullable fields keep their null.
     */
    override fun invoke(composer: Composer, changed: Int) =
        battleButtonsSecond(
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
