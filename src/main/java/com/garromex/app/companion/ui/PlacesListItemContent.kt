/*
 * Draws one row of a lazy list of ids using the model's section name and region. Tapping the row
 * reports the stored id.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garromex.app.companion.data.RegionMapModel
import com.garromex.app.companion.data.gameCase

private class PlacesListItemContent(
    private val items: List<Int>,
    private val model: RegionMapModel,
    private val metrics: GbaTextMetrics,
    private val onPick: (Int) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val idx = items[index]
        // getValue throws if the id has no section, so items must hold only ids present in
        // model.sections.
        val info = model.sections.getValue(idx)
        val name = info.name.gameCase()
        // A region of zero or below shows no subtitle.
        val regionLabel = if (info.region > 0) regionName(model.images, info.region) else null
        OptionLine(name, regionLabel, false, metrics, subScale = 0.62f, singleLine = true) { onPick(idx) }
    }
}
