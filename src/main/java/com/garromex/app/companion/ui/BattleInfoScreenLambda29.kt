/*
 * Captures one move, the two text metrics, three state flags and a three-argument content
 * function. It hands them, with the Composer and change flags, to moveCardContent.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.MoveView

internal class BattleInfoScreenLambda29(
    private val move: MoveView,
    private val leftMetrics: GbaTextMetrics,
    private val rightMetrics: GbaTextMetrics,
    private val isPlayer: Boolean,
    private val isActive: Boolean,
    private val isSelected: Boolean,
    private val content: Function3<*, *, *, *>
) : kotlin.jvm.functions.Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        moveCardContent(move, leftMetrics, rightMetrics, isPlayer, isActive, isSelected, content, composer, changed)
    }
}
