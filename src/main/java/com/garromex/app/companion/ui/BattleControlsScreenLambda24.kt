/*
 * Serves as the body of an AnimatedContent block keyed by an Int? target. On each call it receives
 * the AnimatedContentScope and the target state from Compose and passes them, with the Composer,
 * the change flags and eighteen stored values, to animatedBattlePanel. Two stored values are
 * MutableState<Boolean> holders passed by reference, so writes made through them inside the panel
 * reach every other reader of the same state objects.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView

// AnimatedContent body that forwards its captured values and the target state on each call.
class BattleControlsScreenLambda24(
    val captureValue: List<*>,
    val captureValue1: MonView?,
    val captureValue2: List<*>,
    val captureValue3: BattleInput,
    val captureValue4: Boolean,
    val captureValue5: Boolean,
    val captureValue6: Int?,
    val captureValue7: MonView?,
    val captureValue8: Int,
    val captureValue9: Boolean,
    val captureValue10: MutableState<Boolean>,
    val captureValue11: MutableState<Boolean>,
    val captureValue12: MonView?,
    val captureValue13: OneTapNumbers,
    val captureValue14: Boolean,
    val captureValue15: Boolean,
    val captureValue16: Boolean,
    val captureValue17: Boolean,
) : (AnimatedContentScope, Int?, Composer, Int) -> Unit {
    /**
     * The target can be null, matching the Int? state type, and is forwarded unchanged. The scope
     * is taken per call rather than stored, so the wrapper holds no scope between calls.
     */
    override fun invoke(scope: AnimatedContentScope, target: Int?, composer: Composer, changed: Int) =
        animatedBattlePanel(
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
            captureValue14 = captureValue14,
            captureValue15 = captureValue15,
            captureValue16 = captureValue16,
            captureValue17 = captureValue17,
            scope = scope,
            target = target,
            composer = composer,
            changed = changed,
        )
}
