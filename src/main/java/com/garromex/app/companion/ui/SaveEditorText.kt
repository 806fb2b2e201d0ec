package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import com.garromex.app.companion.data.save.SaveCollection
import com.garromex.app.companion.data.save.SaveGameData
import com.garromex.app.companion.data.save.SaveMon
import com.garromex.app.companion.i18n.tk

/**
 * The save editor's text: names read from a save are shown in capitals, the way the games show
 * them, so the screens under it keep capitals whatever the look.
 */
@Composable
fun SaveEditorText(content: @Composable () -> Unit) = KeepCaps(content)

/** A name from a save's tables, in capitals as the games show it. */
fun caps(s: String): String = s.uppercase()

@JvmName("capsOf")
fun String.caps(): String = caps(this)

/** A species' name in [game]'s own table, or its number when the table has none. */
fun speciesLabel(species: Int, game: SaveGameData): String =
    game.speciesName(species)?.let(::caps) ?: "#$species"

/** What a save shows for a Pokémon: EGG for an egg, else its nickname, else its species. */
fun monLabel(mon: SaveMon): String = when {
    mon.isEgg -> tk("EGG")
    else -> mon.nickname?.takeIf { it.isNotBlank() } ?: speciesLabel(mon.species, mon.game)
}

/** The collection's sort modes, as the sort picker lists them. */
internal fun sortLabel(sort: SaveCollection.Sort): String = tk(
    when (sort) {
        SaveCollection.Sort.DEX -> "BY DEX No."
        SaveCollection.Sort.LEVEL -> "BY LEVEL"
        SaveCollection.Sort.GAME -> "BY GAME"
    }
)

/** The collection's layouts, as the view picker lists them. */
internal fun viewLabel(view: CollectionView): String = tk(
    when (view) {
        CollectionView.LIST -> "LIST"
        CollectionView.GRID -> "GRID"
        CollectionView.CARDS -> "CARDS"
    }
)
