package com.garromex.app.companion.ui

import com.garromex.app.companion.data.GuideTables
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.PokedexTables

// The Pokédex tables, the optional guide tables, the bag and the hints toggle.
data class LearnContext(
    val tables: PokedexTables,
    val guide: GuideTables?,
    val bag: List<ItemView>,
    val showHints: Boolean,
)
