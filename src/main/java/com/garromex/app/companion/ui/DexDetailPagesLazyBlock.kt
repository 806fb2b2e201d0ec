package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.garromex.app.companion.data.LevelMove

/**
 * The moves section's [LazyListScope] content: hands the captured metrics, moves, level-up list, flag, species and
 * known level on to [dexMovesItems] together with the scope.
 */
internal class DexDetailPagesLazyBlock(
    private val small: GbaTextMetrics,
    private val moves: DexMoves,
    private val levelUp: List<LevelMove>,
    private val flag: Boolean,
    private val species: Int,
    private val knownLevel: Int,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Arguments are passed by position: species and knownLevel are both Int, so swapping them
        // would still compile.
        dexMovesItems(small, moves, levelUp, flag, species, knownLevel, scope)
    }
}
