package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.data.LevelMove
import com.garromex.app.companion.i18n.tr

/**
 * One row of the level-up list: level 0 reads as an evolution move; a move the player hasn't reached yet is shown
 * hidden until tapped, which reveals it.
 */
internal class DexMovesLevelItem(private val items: List<LevelMove>, private val species: Int, private val knownLevel: Int, private val small: GbaTextMetrics) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val m = items[i]
        // Level 0 marks an evolution move. Any other level gets the level label, so level 16 reads
        // as "LV 16".
        val k = if (m.level == 0) tr("EVO.") else tr("LV {0}", m.level)
        // The reveal key uses the same species, level and move that moveAhead checks.
        if (Spoilers.moveAhead(species, m.level, m.move, knownLevel)) HiddenMoveLine(k, small) { Spoilers.reveal(Spoilers.moveKey(species, m.level, m.move)) } else MoveLine(k, m.move, small)
    }
}
