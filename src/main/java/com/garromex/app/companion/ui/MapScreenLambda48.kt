/*
 * Serves as a draw callback that receives a DrawScope and passes it, after fourteen captured
 * values, to mapScreenDraw48. The captured values include three bitmaps, five Float scales, two
 * pairs, an index, one State and two MutableState objects. Only the DrawScope varies from call to
 * call.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * The State and MutableState properties are held as objects, so their contents at draw time, not
 * at construction, are what mapScreenDraw48 receives.
 */
class MapScreenLambda48(
    val bitmap: ImageBitmap,
    val scaleA: Float,
    val scaleB: Float,
    val scaleC: Float,
    val bitmap2: ImageBitmap,
    val pairOne: Pair<*, *>,
    val pairTwo: Pair<*, *>,
    val state: State<*>,
    val index: Int,
    val scaleD: Float,
    val scaleE: Float,
    val stateOne: MutableState<*>,
    val bitmap3: ImageBitmap,
    val stateTwo: MutableState<*>,
) : Function1<DrawScope, Unit> {
    override fun invoke(p1: DrawScope) {
        // The five scale Floats are split into groups by other arguments, and because they share a
        // type, only their position tells them apart.
        mapScreenDraw48(
            bitmap,
            scaleA,
            scaleB,
            scaleC,
            bitmap2,
            pairOne,
            pairTwo,
            state,
            index,
            scaleD,
            scaleE,
            stateOne,
            bitmap3,
            stateTwo,
            p1,
        )
    }
}
