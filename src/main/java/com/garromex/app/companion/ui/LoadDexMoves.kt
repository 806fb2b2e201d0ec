package com.garromex.app.companion.ui

import com.garromex.app.companion.data.DexDetails
import com.garromex.app.companion.data.GuideTables
import com.garromex.app.companion.data.PokedexTables

/** The species' level-up moves (empty when unknown) and its teachable moves. */
internal fun loadDexMoves(t: PokedexTables, g: GuideTables?, species: Int): DexMoves =
    DexMoves(DexDetails.levelUp(t, g, species).orEmpty(), DexDetails.teachable(t, g, species))
