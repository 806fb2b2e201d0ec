package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Holds the values captured by a draw lambda of the setting rows and forwards its call.
 */
class SettingRowsLambda32(
    val enabled: Boolean,
    val activeColor: Color,
    val inactiveColor: Color,
    val strokeWidth: Float
) : Function1<DrawScope, Unit> {
    /**
     * Runs with the DrawScope of each draw. The colors and stroke width stay as captured until a
     * new instance replaces this one.
     */
    override fun invoke(p1: DrawScope) {
        com.garromex.app.companion.ui.settingRowsDraw32(
            enabled,
            activeColor,
            inactiveColor,
            strokeWidth,
            p1
        )
    }
}
