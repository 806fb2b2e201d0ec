/*
 * Holds sixteen values fixed at construction and, each time it is called with a Composer and an
 * Int, passes all sixteen in declaration order to mapScreenContent11, followed by those two call
 * arguments. Nothing is computed or stored between calls, so every invocation sees the same
 * captured values.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

class MapScreenLambda11(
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
        // Arguments are positional, so adding, removing or reordering a property must be matched
        // in mapScreenContent11's parameter list. The three Ints and the six callbacks would still
        // compile if two of them were swapped by mistake.
        mapScreenContent11(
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
