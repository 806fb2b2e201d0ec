/*
 * Holds a stat bar's width, colors, value and maximum, and on each draw calls drawStatBars with
 * the given DrawScope as receiver.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

class MonStatsSectionLambda16(
    private val `$width`: Float,
    private val `$color`: Color,
    private val `$value`: Int,
    private val `$max`: Int,
    private val `$background`: Color,
) : Function1<DrawScope, Unit> {
    override operator fun invoke(p1: DrawScope) {
        p1.drawStatBars(`$width`, `$color`, `$value`, `$max`, `$background`)
    }
}
