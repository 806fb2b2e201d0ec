/*
 * Turns twenty-one values captured at construction into a (Composer, Int) -> Unit content lambda
 * that calls battleControlsPanelBottom with all of them whenever Compose invokes it. The
 * constructor signature is identical to Lambda20 and Lambda21, which call battleControlsPanel and
 * battleControlsPanelAlt. Only the target function differs, so the choice of wrapper class is what
 * selects the panel variant.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.BattleStyle
import com.garromex.app.companion.data.MonView

// Composable content that forwards its captured values on each call.
class BattleControlsScreenLambda25(
    val captureValue: MonView?,
    val captureValue1: BattleInput,
    val captureValue2: Int,
    val captureValue3: List<*>,
    val captureValue4: Modifier,
    val captureValue5: Boolean,
    val captureValue6: () -> Unit,
    val captureValue7: () -> Unit,
    val captureValue8: List<*>,
    val captureValue9: MonView?,
    val captureValue10: List<*>,
    val captureValue11: Boolean,
    val captureValue12: Boolean,
    val captureValue13: BattleStyle,
    val captureValue14: Boolean,
    val captureValue15: Boolean,
    val captureValue16: Boolean,
    val captureValue17: Int?,
    val captureValue18: Int,
    val captureValue19: Int,
    val captureValue20: Int,
) : (Composer, Int) -> Unit {
    /**
     * Every field is a read-only val, so one instance always renders with the same inputs. New
     * values for the BattleStyle, the Int? or the lists mean building a new instance. The Composer
     * and change flags pass through as received.
     */
    override fun invoke(composer: Composer, changed: Int) =
        battleControlsPanelBottom(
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
            captureValue18 = captureValue18,
            captureValue19 = captureValue19,
            captureValue20 = captureValue20,
            composer = composer,
            changed = changed,
        )
}
