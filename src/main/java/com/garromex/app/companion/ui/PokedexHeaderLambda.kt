/*
 * Captures the header's fourteen inputs and exposes them as a (Composer, Int) content function
 * that calls pokedexHeaderContent. These include the selected index, count and last index, the
 * sort, and three MutableState fields for the sort, filter and detail views. Those state fields
 * are shared references, so any write to them is seen by every other reader of the same state
 * objects.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.data.DexSort
import com.garromex.app.companion.data.PokedexState
import kotlin.jvm.functions.Function2

// Composable content lambda; forwards its captured values to the body.
class PokedexHeaderLambda(
    private val selected: Int,
    private val count: Int,
    private val holdings: Map<Int, Int>,
    private val species: IntArray?,
    private val order: DexOrder,
    private val lastIndex: Int,
    private val items: List<Int>,
    private val ui: DexUiState,
    private val dex: PokedexState,
    private val sort: DexSort,
    private val metrics: GbaTextMetrics,
    private val showSort: MutableState<Boolean>,
    private val showFilter: MutableState<Boolean>,
    private val showDetail: MutableState<Boolean>,
) : Function2<Composer?, Int, kotlin.Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // Each captured field goes to the parameter of the same name; p1 becomes the composer and
        // p2 the changed flags, both supplied by the caller at composition time.
        pokedexHeaderContent(
            selected = selected,
            count = count,
            holdings = holdings,
            species = species,
            order = order,
            lastIndex = lastIndex,
            items = items,
            ui = ui,
            dex = dex,
            sort = sort,
            metrics = metrics,
            showSort = showSort,
            showFilter = showFilter,
            showDetail = showDetail,
            c = p1,
            changed = p2,
        )
    }
}
