package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.data.DexSort
import com.garromex.app.companion.data.PokedexState
import com.garromex.app.companion.data.TypeRelation
import com.garromex.app.companion.data.activeSpeciesTypeData
import com.garromex.app.companion.data.filterDexByName
import com.garromex.app.companion.data.matchesType
import com.garromex.app.companion.data.typeIdOf

/**
 * The Dex screen's working state: filters, sort, and which entry is open.
 */
class DexUiState(val list: LazyListState) {
    var filter by mutableStateOf(DexFilter.ALL)
    /** Null is any type; otherwise a type name. [relation] decides how it is matched. */
    var type: String? by mutableStateOf(null)
    var relation by mutableStateOf(TypeRelation.IS)
    var name by mutableStateOf("")
    var typing by mutableStateOf(false)
    /** Narrows the list to species whose initial is this letter. */
    var letter: Char? by mutableStateOf(null)
    var sort by mutableStateOf(DexSort.NUMBER)
    var national: Boolean? by mutableStateOf(null)  // null = the dex's own default
    /** The entry open in the detail view; null shows the list. */
    var open: Int? by mutableStateOf(null)
    /** The entry that was last opened. */
    var lastOpened: Int? by mutableStateOf(null)
    var section by mutableStateOf(DexSection.INFO)  // what the detail screen shows

    /**
     * Without a regional dex this is always national; otherwise the user's choice wins, falling
     * back to the dex's default.
     */
    fun showsNational(dex: PokedexState): Boolean = !dex.tables.hasRegional || (national ?: dex.national)
    /**
     * A sort the dex doesn't offer falls back to NUMBER instead of leaving the list unsorted.
     */
    fun sortFor(dex: PokedexState): DexSort = sort.takeIf { it.isOffered(dex.tables.gen1 != null) } ?: DexSort.NUMBER

    /**
     * The entries the current filter, type, letter and name allow, in [order]'s order.
     * A type id of 255 means the type name is unknown, which matches any type.
     */
    fun entries(
        dex: PokedexState, order: DexOrder, species: IntArray?,
        holdings: Map<Int, Int>? = null, named: Boolean = true,
    ): List<Int> {
        // Type filtering needs species ids; an unknown type name (id 255) is dropped, so every
        // type matches.
        val wantedType = type?.takeIf { species != null }?.let { typeIdOf(it) }?.takeUnless { it == 255 }
        // Letter filtering needs both names and species ids.
        val wantedLetter = letter?.takeIf { named && species != null }
        val entries = order.nationals.filter { national ->
            val id = if (species != null && national in species.indices) species[national] else 0
            val shownByFilter = when (filter) {
                DexFilter.ALL -> true
                DexFilter.CAUGHT -> dex.caught.contains(national)
                // SEEN excludes caught entries, so the three seen/caught filters never overlap.
                DexFilter.SEEN -> dex.seen.contains(national) && !dex.caught.contains(national)
                DexFilter.UNSEEN -> !dex.seen.contains(national)
                // Without holdings or species data, HELD shows every entry.
                DexFilter.HELD -> holdings == null || species == null || id in holdings
            }
            if (!shownByFilter) return@filter false
            if (wantedType != null) {
                // While filtering by type, unseen entries are hidden, and so are entries with no
                // type data.
                if (!dex.seen.contains(national)) return@filter false
                val types = activeSpeciesTypeData[id] ?: return@filter false
                if (!matchesType(types.type1, types.type2, wantedType, relation)) return@filter false
            }
            // When spoilers are hidden, a letter match also needs the species to count as seen.
            wantedLetter == null || (dexInitial(id) == wantedLetter && (!Spoilers.hiding || Spoilers.seenNational(national, id, dex)))
        }
        // Name filtering runs last and only when names are wanted and species are known.
        return if (named && species != null) filterDexByName(entries, name, dexVisibleNameOf(species, dex)) else entries
    }
}
