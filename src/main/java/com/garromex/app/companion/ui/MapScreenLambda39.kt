/*
 * Holds twenty-three values and forwards them, followed by the Composer and Int of each call, to
 * mapScreenContent39. One of the captured values, onInvoke, has the same Composer-and-Int shape as
 * this class, so a nested content function, including an instance of a class like this one, can be
 * handed down and called by the target. There are six Int properties: first to third, then fourth
 * to sixth.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntOffset

/**
 * The six Ints and the two IntOffsets sit in separate places in the list. Keeping the order
 * matters because each group shares a type and a mix-up would compile.
 */
class MapScreenLambda39(
    val bitmap: ImageBitmap,
    val style: MapLabelStyle,
    val bitmap2: ImageBitmap,
    val pairOne: Pair<*, *>,
    val listOne: List<*>,
    val label: String,
    val subtitle: String,
    val onInvoke: Function2<Composer, Int, Unit>,
    val flag: Boolean,
    val pairTwo: Pair<*, *>,
    val focusRequester: FocusRequester,
    val secondFocusRequester: FocusRequester,
    val flag2: Boolean,
    val first: Int,
    val second: Int,
    val third: Int,
    val listTwo: List<*>,
    val pairThree: Pair<*, *>,
    val offset: IntOffset,
    val offset2: IntOffset,
    val fourth: Int,
    val fifth: Int,
    val sixth: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The nested onInvoke is passed through as an object, not called here. Whether and when it
        // runs is decided inside mapScreenContent39.
        mapScreenContent39(
            bitmap,
            style,
            bitmap2,
            pairOne,
            listOne,
            label,
            subtitle,
            onInvoke,
            flag,
            pairTwo,
            focusRequester,
            secondFocusRequester,
            flag2,
            first,
            second,
            third,
            listTwo,
            pairThree,
            offset,
            offset2,
            fourth,
            fifth,
            sixth,
            p1,
            p2,
        )
    }
}
