/*
 * Acts as a drawing callback: it takes a DrawScope and hands it, together with seventeen captured
 * values, to mapScreenDraw23. The bitmaps, lists, pairs, offsets, scales and style are fixed when
 * the object is built. Only the DrawScope changes from one draw pass to the next.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect

/**
 * The state property holds the State object itself rather than a value read at construction, so
 * whatever reads it during drawing sees its value at draw time.
 */
class MapScreenLambda23(
    val bitmap: ImageBitmap,
    val rect: IntRect,
    val items: List<*>,
    val scaleX: Float,
    val scaleY: Float,
    val pairA: Pair<*, *>,
    val pairB: Pair<*, *>,
    val state: State<*>,
    val offset: IntOffset,
    val first: Int,
    val second: Int,
    val third: Int,
    val bitmap2: ImageBitmap,
    val pairC: Pair<*, *>,
    val offset2: IntOffset,
    val items2: List<*>,
    val style: MapLabelStyle,
) : Function1<DrawScope, Unit> {
    override fun invoke(p1: DrawScope) {
        // The DrawScope is passed last, after all the captured values, so mapScreenDraw23 must
        // declare it as its final parameter.
        mapScreenDraw23(
            bitmap,
            rect,
            items,
            scaleX,
            scaleY,
            pairA,
            pairB,
            state,
            offset,
            first,
            second,
            third,
            bitmap2,
            pairC,
            offset2,
            items2,
            style,
            p1,
        )
    }
}
