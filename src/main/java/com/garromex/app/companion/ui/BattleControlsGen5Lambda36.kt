/*
 * A draw callback for one party slot. Its invoke receives only a DrawScope, and the twelve
 * captured offsets, flags, tones and the mon are passed ahead of that scope to drawGen5MonSlot.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.drawscope.DrawScope
import com.garromex.app.companion.data.MonView
import kotlin.jvm.functions.Function1

class BattleControlsGen5Lambda36(
    val outerLeft: Float,
    val frontTopInset: Float,
    val innerLeft: Float,
    val tones: List<*>,
    val enabled: Boolean,
    val mon: MonView,
    val outlineHue: Float,
    val inset: Float,
    val band: Float,
    val dx: Float,
    val dy: Float,
    val hasUnderline: Boolean
) : Function1<DrawScope, Unit> {
    /**
     * Nothing is computed here; every measurement arrives already in the fields.
     */
    override fun invoke(drawScope: DrawScope) {
        drawGen5MonSlot(
            outerLeft, frontTopInset, innerLeft, tones, enabled, mon, outlineHue, inset, band, dx, dy,
            hasUnderline, drawScope
        )
    }
}
