/*
 * Wraps the entries list's twelve inputs as a function with a LazyListScope receiver, so the list
 * builder can be handed to a lazy list as its content. Invoking it calls pokedexLazyListContent
 * with the captured values and the supplied scope.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.garromex.app.companion.data.DexSort
import com.garromex.app.companion.data.PokedexState
import kotlin.jvm.functions.Function1

// LazyListScope content lambda for the entries.
class PokedexLazyListLambda(
    private val items: List<Int>,
    private val species: IntArray?,
    private val dex: PokedexState,
    private val order: DexOrder,
    private val metrics: GbaTextMetrics,
    private val smallMetrics: GbaTextMetrics,
    private val back: Int?,
    private val top: Int?,
    private val holdings: Map<Int, Int>,
    private val list: DexList,
    private val sort: DexSort,
    private val ui: DexUiState,
) : Function1<LazyListScope, kotlin.Unit> {
    override fun invoke(p1: LazyListScope) {
        // p1 is the scope the lazy list passes in. It goes in as the scope argument next to the
        // twelve captured fields, which stay fixed for this instance.
        pokedexLazyListContent(
            items = items,
            species = species,
            dex = dex,
            order = order,
            metrics = metrics,
            smallMetrics = smallMetrics,
            back = back,
            top = top,
            holdings = holdings,
            list = list,
            sort = sort,
            ui = ui,
            scope = p1,
        )
    }
}
