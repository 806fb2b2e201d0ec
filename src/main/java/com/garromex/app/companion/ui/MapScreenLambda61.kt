/*
 * Captures seventeen values, among them two scales, an index, three bitmaps, an array of pairs, a
 * style, a label and four state holders. It forwards them, together with the scope, Composer and
 * Int of each call, to mapScreenContent61.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap

/**
 * The pairs property is an Array, which Kotlin passes by reference. Changes made to its elements
 * after construction are visible on later calls.
 */
class MapScreenLambda61(
    val scaleX: Float,
    val onClick: () -> Unit,
    val scaleY: Float,
    val index: Int,
    val bitmap: ImageBitmap,
    val pairs: Array<Pair<*, *>>,
    val state: State<*>,
    val bitmap2: ImageBitmap,
    val bitmap3: ImageBitmap,
    val pairOne: Pair<*, *>,
    val pairTwo: Pair<*, *>,
    val stateOne: State<*>,
    val style: MapLabelStyle,
    val label: String,
    val stateTwo: MutableState<*>,
    val stateThree: MutableState<*>,
    val stateFour: MutableState<*>,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    override fun invoke(p1: BoxWithConstraintsScope, p2: Composer, p3: Int) {
        // scaleX and scaleY are separated by onClick in this list, so their positions here must
        // stay aligned with mapScreenContent61's parameters.
        mapScreenContent61(
            scaleX,
            onClick,
            scaleY,
            index,
            bitmap,
            pairs,
            state,
            bitmap2,
            bitmap3,
            pairOne,
            pairTwo,
            stateOne,
            style,
            label,
            stateTwo,
            stateThree,
            stateFour,
            p1,
            p2,
            p3,
        )
    }
}
