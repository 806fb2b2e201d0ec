/*
 * Builds one row of the entries list from an index into items. It resolves that dex id to a
 * species and shows 0 when spoilers are hidden and the id is unseen. It then passes the row's
 * number, caught and seen flags, holding label, and sort value to DexRow.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.data.DexSort
import com.garromex.app.companion.data.PokedexState

// Row content of the entries list; hidden species are shown as 0.
internal class PokedexItemContent(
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
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val id = items[index]
        // A null species array or an id past its end gives species 0.
        val sp = species?.getOrNull(id) ?: 0
        // Example: with hiding on and id 25 unseen, shown is 0 but sp keeps the real species, so
        // holdingLabel below still gets it.
        val shown = if (Spoilers.hiding && !Spoilers.seenNational(id, sp, dex)) {
            0
        } else {
            sp
        }
        val number = order.number(id)
        val caught = id in dex.caught
        val seen = id in dex.seen
        // back wins over top; the row is marked current only when its id equals that anchor, and
        // when both are null no row is.
        val anchor = back ?: top
        val tail = holdingLabel(sp, id in dex.caught, holdings)
        // The value is null when the list has no stats or none for this id.
        val value = list.stats?.get(id)?.let { sort.value(it) }
        DexRow(number, shown, caught, seen, metrics, smallMetrics,
            current = anchor != null && id == anchor, tail = tail, value = value,
            onClick = { ui.lastOpened = id; ui.open = id })
    }
}
