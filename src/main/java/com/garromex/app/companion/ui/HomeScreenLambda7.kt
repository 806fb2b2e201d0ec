/*
 * Turns a stroke width, column and row counts and two Long values into a one-argument draw
 * callback forwarding to homeScreenLambda7.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

internal class HomeScreenLambda7(private val strokeWidth: Float, private val cols: Int, private val rows: Int, private val first: Long, private val second: Long) : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any {
        // p1 must be a DrawScope.
        return homeScreenLambda7(strokeWidth, cols, rows, first, second, p1 as DrawScope)
    }
}
