/*
 * Stores a place, two focus requesters, text, flags, six callbacks and three Ints. When it is
 * invoked with a Composer and an Int, it passes them all to mapScreenContent22 in the order of the
 * constructor, with the call's two arguments added at the end.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

class MapScreenLambda22(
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
        // The order here must match mapScreenContent22 exactly. The same-typed neighbours, such as
        // onFirst through onSixth or first, second and third, give no compile error if transposed.
        mapScreenContent22(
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
