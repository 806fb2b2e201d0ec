/*
 * Draws one row of a lazy list of ids. The row's position picks an id from items. The row's label
 * comes from a game-specific spot name, or from the model's section, or from the id itself.
 * Tapping the row passes that id, not the position, to onPick.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.flySpotName
import com.garromex.app.companion.data.gameCase
import com.garromex.app.companion.data.gen4ConfigFor
import com.garromex.app.companion.data.isDsGame
import com.garromex.app.companion.data.RegionMapModel

private class FlyListItemContent(
    private val items: List<Int>,
    private val model: RegionMapModel?,
    private val metrics: GbaTextMetrics,
    private val onPick: (Int) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val idx = items[index]
        // DS games name the spot from their own fly table; otherwise the region map section is used.
        val gen4Config = if (isDsGame(activeGame)) gen4ConfigFor(activeGame) else null
        val spotName = gen4Config?.let { flySpotName(it, idx) }
        val info = if (spotName == null) model?.sections?.get(idx) else null
        // Falls back in order: spot name, then section name, then the raw id, so id 7 with neither
        // shows "#7".
        val name = spotName ?: info?.name ?: "#$idx"
        // Only section info with a positive region gets a subtitle, so rows named by a spot name
        // never show one; the model check makes the later model!! hold.
        val regionLabel = info?.takeIf { it.region > 0 && model != null }
            ?.let { regionName(model!!.images, it.region) }
        OptionLine(name.gameCase(), regionLabel, false, metrics, subScale = 0.62f, singleLine = true) { onPick(idx) }
    }
}
