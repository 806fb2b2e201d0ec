/*
 * Acts as BoxWithConstraints content that calls battleButtonsConstrained with twelve stored values
 * and the scope, Composer and change flags received on each call. One field is a
 * MutableState<Int?> and the holder itself is passed, so the callee can write a new value, null
 * included, and the creator of that state sees the change.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.BattleInput

// Composable BoxWithConstraints content that forwards its captured values on each call.
class BattleControlsScreenLambda32(
    val captureValue: OneTapNumbers,
    val captureValue1: BattleInput,
    val captureValue2: Boolean,
    val captureValue3: () -> Unit,
    val captureValue4: Boolean,
    val captureValue5: List<*>,
    val captureValue6: Boolean,
    val captureValue7: Boolean,
    val captureValue8: MutableState<Int?>,
    val captureValue9: Int,
    val captureValue10: List<*>,
    val captureValue11: Int?,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    /**
     * Because the scope is a call parameter, layout constraints reach battleButtonsConstrained
     * fresh on every call rather than being fixed at construction.
     */
    override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) =
        battleButtonsConstrained(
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
            scope = scope,
            composer = composer,
            changed = changed,
        )
}
