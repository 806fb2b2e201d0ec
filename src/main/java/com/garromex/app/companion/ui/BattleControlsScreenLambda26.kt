/*
 * Captures sixteen values, including a BoxWithConstraintsScope taken from an enclosing layout and
 * a MutableInteractionSource, and presents them as a parameterless (Composer, Int) -> Unit lambda
 * that calls battleControlsBoxContent. Lambda10 receives its scope on each call, but this class
 * stores the scope as a field, so it carries the constraints of the box it was built inside.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView

// Composable content that forwards its captured values on each call.
class BattleControlsScreenLambda26(
    val captureValue: BoxWithConstraintsScope,
    val captureValue1: Float,
    val captureValue2: Float,
    val captureValue3: Boolean,
    val captureValue4: Float,
    val captureValue5: Float,
    val captureValue6: Float,
    val captureValue7: Boolean,
    val captureValue8: Int,
    val captureValue9: () -> Unit,
    val captureValue10: Boolean,
    val captureValue11: MutableInteractionSource,
    val captureValue12: BattleInput,
    val captureValue13: MonView?,
    val captureValue14: PaddingValues,
    val captureValue15: () -> Unit,
) : (Composer, Int) -> Unit {
    /**
     * The MutableInteractionSource is passed by reference, so interactions the callee emits or
     * collects go through the same object its creator holds. The two callbacks are forwarded
     * without being called here.
     */
    override fun invoke(composer: Composer, changed: Int) =
        battleControlsBoxContent(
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
            composer = composer,
            changed = changed,
        )
}
