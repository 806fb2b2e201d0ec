/*
 * Adapts battleInfoBoxed to a function whose first argument is a BoxWithConstraintsScope. The move
 * list, tags, index, metrics and callback stay fixed for the instance.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.MoveView

class BattleInfoBoxed(
    private val items: List<MoveView>,
    private val tags: Set<String>,
    private val index: Int,
    private val metrics: GbaTextMetrics,
    private val onSelect: (Nothing) -> Unit,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    override fun invoke(
        scope: BoxWithConstraintsScope,
        composer: Composer,
        changed: Int,
    ) {
        // The scope comes first in invoke but is passed after the captured values, matching the
        // order battleInfoBoxed expects.
        battleInfoBoxed(
            items,
            tags,
            index,
            metrics,
            onSelect,
            scope,
            composer,
            changed,
        )
    }
}
