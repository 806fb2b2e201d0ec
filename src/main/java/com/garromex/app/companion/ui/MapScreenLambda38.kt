/*
 * Captures twenty values, including bitmaps, offsets, two State objects, lists, pairs and a click
 * callback, for content placed inside a constraint-aware box. Each call supplies the
 * BoxWithConstraintsScope, Composer and Int, which are forwarded after the captured values to
 * mapScreenContent38.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect

/**
 * The two State properties are kept as State objects, not unwrapped values, so their contents can
 * differ between calls even though the properties themselves never change.
 */
class MapScreenLambda38(
    val rect: IntRect,
    val onClick: () -> Unit,
    val stateOne: State<*>,
    val first: Int,
    val second: Int,
    val third: Int,
    val bitmap: ImageBitmap,
    val listOne: List<*>,
    val pairOne: Pair<*, *>,
    val listTwo: List<*>,
    val pairTwo: Pair<*, *>,
    val stateTwo: State<*>,
    val offset: IntOffset,
    val bitmap2: ImageBitmap,
    val pairThree: Pair<*, *>,
    val offset2: IntOffset,
    val style: MapLabelStyle,
    val flag: Boolean,
    val label: String,
    val subtitle: String,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    override fun invoke(p1: BoxWithConstraintsScope, p2: Composer, p3: Int) {
        // The three call arguments come last, after the twenty captured values, in scope,
        // Composer, Int order.
        mapScreenContent38(
            rect,
            onClick,
            stateOne,
            first,
            second,
            third,
            bitmap,
            listOne,
            pairOne,
            listTwo,
            pairTwo,
            stateTwo,
            offset,
            bitmap2,
            pairThree,
            offset2,
            style,
            flag,
            label,
            subtitle,
            p1,
            p2,
            p3,
        )
    }
}
