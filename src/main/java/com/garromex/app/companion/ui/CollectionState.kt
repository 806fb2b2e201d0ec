package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.companion.data.save.Gen3SaveEditor
import com.garromex.app.companion.data.save.Gen4SaveEditor
import com.garromex.app.companion.data.save.SaveCollection
import com.garromex.app.companion.data.save.SaveCollection.Item
import com.garromex.app.companion.data.save.SaveCollection.Sort
import com.garromex.app.companion.data.save.TradeSide

/**
 * State of the collection browser: the loaded saves, the Pokémon gathered from
 * them, and the filter, sort and view controls.
 */
internal class CollectionState {
    /** The loaded saves, set by [load]. */
    var sides: List<TradeSide>? by mutableStateOf(null)
    var items: List<Item> by mutableStateOf(emptyList())
    var query by mutableStateOf("")
    var game by mutableIntStateOf(-1)     // -1 = all loaded games
    var shinyOnly by mutableStateOf(false)
    var sort by mutableStateOf(Sort.DEX)
    var picked: Item? by mutableStateOf(null)
    var pickingGame by mutableStateOf(false)
    var pickingSort by mutableStateOf(false)
    var view by mutableStateOf(CollectionView.LIST)
    var pickingView by mutableStateOf(false)

    /**
     * Callers holding an already gathered list can pass it to skip gathering again.
     */
    fun load(read: List<TradeSide>, gathered: List<Item> = SaveCollection.gather(read)) {
        sides = read
        items = gathered
        // A game index left over from a previous load can point past the new save list; falling
        // back to -1 (all games) keeps the source filter from hiding everything. For example, game
        // 2 with two saves loaded resets.
        if (game >= read.size) game = -1
    }

    fun shown(): List<Item> {
        val q = query.trim().lowercase()
        return SaveCollection.sorted(
            items
                .filter { game < 0 || it.source == game }
                .filter { !shinyOnly || (it.mon.isShiny && !it.mon.isEgg) }
                .filter {
                    // A blank query matches everything. Eggs are matched by their label only,
                    // never by species name.
                    q.isEmpty() ||
                        monLabel(it.mon).lowercase().contains(q) ||
                        (!it.mon.isEgg &&
                            speciesLabel(it.mon.species, it.mon.game).lowercase().contains(q))
                },
            sort
        )
    }

    /** Some other loaded game follows the same trade rules as this item's game. */
    fun canTrade(item: Item): Boolean {
        // Before any load, nothing can be traded.
        val all = sides ?: return false
        val rules = all[item.source].rules
        // The item's own save is skipped, so a single loaded save never allows a trade.
        return all.withIndex().any { (i, s) -> i != item.source && s.rules == rules }
    }

    /** This Pokémon can go through Pal Park: it sits in a Gen 3 save and a Gen 4 save is loaded. */
    fun canPalPark(item: Item): Boolean =
        item.palParkable &&
            sides?.any { it.editor is Gen4SaveEditor } == true &&
            (sides?.get(item.source)?.editor is Gen3SaveEditor)
}
