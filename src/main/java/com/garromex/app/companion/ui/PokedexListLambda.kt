/*
 * Captures the list's ten inputs, among them the DexList, its item ids and the active sort. It
 * exposes them as a (Composer, Int) content function that calls pokedexListContent.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.DexSort
import com.garromex.app.companion.data.PokedexState
import kotlin.jvm.functions.Function2

// Composable content lambda; forwards its captured values to the body.
class PokedexListLambda(
    private val list: DexList,
    private val items: List<Int>,
    private val metrics: GbaTextMetrics,
    private val ui: DexUiState,
    private val species: IntArray?,
    private val dex: PokedexState,
    private val order: DexOrder,
    private val smallMetrics: GbaTextMetrics,
    private val holdings: Map<Int, Int>,
    private val sort: DexSort,
) : Function2<Composer?, Int, kotlin.Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // All ten fields pass by name, with p1 as the composer and p2 as the changed flags. The
        // fields are read-only, so new values need a new instance.
        pokedexListContent(
            list = list,
            items = items,
            metrics = metrics,
            ui = ui,
            species = species,
            dex = dex,
            order = order,
            smallMetrics = smallMetrics,
            holdings = holdings,
            sort = sort,
            c = p1,
            changed = p2,
        )
    }
}
