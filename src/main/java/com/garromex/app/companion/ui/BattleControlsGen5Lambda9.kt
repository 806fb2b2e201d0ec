/*
 * Implements Function2 over a DrawScope and a Boolean, so it fits wherever a drawing callback of
 * that shape is expected. Each call forwards the offsets, the float list, the MonView and both
 * flags to battleControlsGen5Lambda9.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.drawscope.DrawScope
import com.garromex.app.companion.data.MonView

class BattleControlsGen5Lambda9(val offsetX: Float, val list: List<Float>, val view: MonView, val flag: Boolean, val offsetY: Float, val flag1: Boolean) : Function2<DrawScope, Boolean, Unit> {
    override fun invoke(p1: DrawScope, p2: Boolean) {
        battleControlsGen5Lambda9(offsetX, list, view, flag, offsetY, flag1, p1, p2)
    }
}
