/*
 * Captures sixteen values and forwards them to mapScreenContent33 whenever it is called with a
 * Composer and an Int, appending those two arguments after the captured ones. The property list
 * matches MapScreenLambda11 and MapScreenLambda22 in type and order.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

class MapScreenLambda33(
    val place: MapButtonsPlace,
    val focusRequester: FocusRequester,
    val secondFocusRequester: FocusRequester,
    val label: String,
    val enabled: Boolean,
    val onFirst: () -> Unit,
    val onSecond: () -> Unit,
    val onThird: () -> Unit,
    val onFourth: () -> Unit,
    val title: String,
    val onFifth: () -> Unit,
    val flag: Boolean,
    val onSixth: () -> Unit,
    val first: Int,
    val second: Int,
    val third: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // This list is matched to mapScreenContent33's parameters by position only. Changing one
        // side without the other either fails to compile or, for the identically typed callbacks
        // and Ints, silently mixes them up.
        mapScreenContent33(
            place,
            focusRequester,
            secondFocusRequester,
            label,
            enabled,
            onFirst,
            onSecond,
            onThird,
            onFourth,
            title,
            onFifth,
            flag,
            onSixth,
            first,
            second,
            third,
            p1,
            p2,
        )
    }
}
