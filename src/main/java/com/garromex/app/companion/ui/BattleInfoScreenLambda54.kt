/*
 * Receives a MoveView as its first argument at call time, alongside the Composer and change flags.
 * It forwards the move to moveListItem after the seven captured values and before the composer.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.MoveView

internal class BattleInfoScreenLambda54(
    private val isPlayer: Boolean,
    private val isActive: Boolean,
    private val index: Int,
    private val leftMetrics: GbaTextMetrics,
    private val moveList: List<*>,
    private val count: Int,
    private val rightMetrics: GbaTextMetrics
) : kotlin.jvm.functions.Function3<MoveView, Composer, Int, Unit> {
    override fun invoke(move: MoveView, composer: Composer, changed: Int) {
        moveListItem(isPlayer, isActive, index, leftMetrics, moveList, count, rightMetrics, move, composer, changed)
    }
}
