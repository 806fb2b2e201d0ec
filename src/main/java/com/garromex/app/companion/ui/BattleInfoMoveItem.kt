/*
 * Binds the shared settings for showing a move, so the object can be called with any MoveView.
 * Each call forwards that move, together with the settings, to battleInfoMoveItem.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveView

class BattleInfoMoveItem(
    private val flag: Boolean,
    private val index: Int,
    private val enabled: Boolean,
    private val metrics: GbaTextMetrics,
    private val mon: MonView,
    private val moves: List<List<String>>,
    private val subMetrics: GbaTextMetrics,
) : (MoveView, Composer, Int) -> Unit {
    override fun invoke(
        move: MoveView,
        composer: Composer,
        changed: Int,
    ) {
        // The move supplied at call time goes after every captured field. One instance can
        // therefore be reused for any number of moves.
        battleInfoMoveItem(
            flag,
            index,
            enabled,
            metrics,
            mon,
            moves,
            subMetrics,
            move,
            composer,
            changed,
        )
    }
}
