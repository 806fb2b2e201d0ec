package com.garromex.app.companion.ui

import com.garromex.app.companion.data.DexDetails
import com.garromex.app.companion.data.PokedexTables

/** [rowsOf] over the species' evolution family, or over an empty family when there is none. */
internal fun dexEvolveRows(t: PokedexTables, species: Int): List<FamilyRow> = rowsOf(t, DexDetails.family(t, species).orEmpty())
