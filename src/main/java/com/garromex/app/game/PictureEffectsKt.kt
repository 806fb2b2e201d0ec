@file:JvmName("PictureEffectsKt")

package com.garromex.app.game

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Whole-number scale factors per axis (at least 1), the frame scaled by them, and the unlit size:
 * the scaled frame when [prescale], otherwise the rounded draw size.
 */
fun picturePassSizes(frameW: Int, frameH: Int, drawW: Float, drawH: Float, prescale: Boolean) =
    PicturePassSizes(
        max(1, (drawW / frameW).toInt()),
        max(1, (drawH / frameH).toInt()),
        frameW * max(1, (drawW / frameW).toInt()),
        frameH * max(1, (drawH / frameH).toInt()),
        if (prescale) frameW * max(1, (drawW / frameW).toInt()) else max(1, drawW.roundToInt()),
        if (prescale) frameH * max(1, (drawH / frameH).toInt()) else max(1, drawH.roundToInt()))

/** The integer size of a pass: [PictureScale.Source] multiplies the source, the others are taken
 * from [sizes]. */
fun picturePassSize(scale: PictureScale, sourceW: Int, sourceH: Int, sizes: PicturePassSizes): Pair<Int, Int> = when (scale) {
    is PictureScale.Source -> Pair(sourceW * scale.scale, sourceH * scale.scale)
    // Each axis scales on its own and never below 1. A 160x144 frame drawn at 500x400 gives kx 3
    // and ky 2, so the size is 480x288.
    PictureScale.Whole -> Pair(sizes.integerW, sizes.integerH)
    // Without prescale this is the rounded draw size, at least 1 per axis, so 500x400 here. With
    // prescale it equals the Whole size.
    PictureScale.View -> Pair(sizes.unlitW, sizes.unlitH)
}
