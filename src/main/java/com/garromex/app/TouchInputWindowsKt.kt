@file:JvmName("TouchInputWindowsKt")

package com.garromex.app

import android.view.View

import androidx.compose.ui.unit.IntRect

/**
 * The view's area in window coordinates, for the reserved regions of [TouchInputWindows.sync].
 * Null when the view isn't attached, isn't shown or has no size.
 */
fun View.touchExclusionInWindow(): IntRect? {
    // Any of these cases would give an empty or stale rect.
    if (!isAttachedToWindow || !isShown || width <= 0 || height <= 0) return null
    val loc = IntArray(2)
    getLocationInWindow(loc)
    // Right and bottom are one past the last pixel.
    return IntRect(loc[0], loc[1], loc[0] + width, loc[1] + height)
}
