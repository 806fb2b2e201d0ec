package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garromex.app.companion.WildPins
import com.garromex.app.companion.data.GuideContext
import com.garromex.app.companion.data.GuideEntry
import com.garromex.app.companion.data.SnapshotView

/**
 * Row content for the indexed page list: one [EntryRow] per entry, keyed by its step key.
 */
internal class GuidePageWindowItem(
    private val items: List<GuideEntry>,
    private val keys: List<String>,
    private val snapshot: SnapshotView?,
    private val ui: GuideUiState,
    private val ctx: GuideContext,
    private val metrics: GbaTextMetrics,
    private val smallMetrics: GbaTextMetrics,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        it: Int,
    ) {
        // items and keys are read in parallel, so keys[it] must belong to items[it] and both lists
        // need equal length.
        val entry = items[it]
        val s = keys[it]
        // A pinSpecies of 0 means no pin, so no WildPins lookup is made and the row gets no
        // control.
        val control = if (entry.pinSpecies != 0 && snapshot != null) WildPins.control(snapshot, entry.pinMethod, entry.pinSpecies) else null
        EntryRow(
            entry,
            checked = ui.levelOf(s),
            // Done when the entry is owned or the context already has what it asks for.
            done = entry.owned || ctx.has(entry.have),
            metrics = metrics,
            smallMetrics = smallMetrics,
            control = control,
            onTap = { ui.tap(s, entry.steps) },
        )
    }
}
