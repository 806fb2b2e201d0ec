/*
 * Packs an entry's eight inputs into a content function of (Composer, Int), so the entry body can
 * go where a composable lambda is expected; invoking it calls pokedexEntryContent with the
 * captured values.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.GuideTables
import com.garromex.app.companion.data.PokedexState
import kotlin.jvm.functions.Function2

// Composable content lambda for an entry; forwards its captured values to the body.
class PokedexEntryLambda(
    private val index: Int,
    private val dex: PokedexState,
    private val species: IntArray?,
    private val order: DexOrder,
    private val metrics: GbaTextMetrics,
    private val smallMetrics: GbaTextMetrics,
    private val tables: GuideTables,
    private val ui: DexUiState,
) : Function2<Composer?, Int, kotlin.Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // The fields pass by name, so reordering the constructor cannot misroute them; p1 becomes
        // the composer and p2 the changed flags.
        pokedexEntryContent(
            index = index,
            dex = dex,
            species = species,
            order = order,
            metrics = metrics,
            smallMetrics = smallMetrics,
            tables = tables,
            ui = ui,
            c = p1,
            changed = p2,
        )
    }
}
