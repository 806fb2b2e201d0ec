/*
 * Captures one move cell's data. When it is invoked with a BoxScope, a Composer and an Int, it
 * passes its seven fields in constructor order, followed by those three arguments, to
 * gen5MoveCellContent.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.geometry.Rect
import com.garromex.app.companion.data.MoveView
import kotlin.jvm.functions.Function3

class BattleControlsGen5Lambda22(
    val move: MoveView,
    val normalStyle: GbaTextMetrics,
    val center: Rect,
    val state: G5,
    val gap: Float,
    val accentStyle: GbaTextMetrics,
    val isSelected: Boolean
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(scope: BoxScope, composer: Composer, changed: Int) {
        gen5MoveCellContent(move, normalStyle, center, state, gap, accentStyle, isSelected, scope, composer, changed)
    }
}
