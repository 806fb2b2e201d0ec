/*
 * Has the same eleven captured fields, in the same order, as the detail-card holder. It forwards
 * them, with the Composer and change flags, to moveSummaryCard instead.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.data.MoveView

internal class BattleInfoScreenLambda32(
    private val move: MoveView,
    private val leftMetrics: GbaTextMetrics,
    private val rightMetrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val isPlayer: Boolean,
    private val isActive: Boolean,
    private val isSelected: Boolean,
    private val isCritical: Boolean,
    private val content: Function3<*, *, *, *>,
    private val columnIndex: Int,
    private val rowIndex: Int
) : kotlin.jvm.functions.Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        moveSummaryCard(move, leftMetrics, rightMetrics, modifier, isPlayer, isActive, isSelected, isCritical, content, columnIndex, rowIndex, composer, changed)
    }
}
