package com.garromex.app.companion.ui

import com.garromex.app.companion.data.Evolution
import com.garromex.app.companion.data.EvolutionSource
import com.garromex.app.companion.data.PokedexTables

/**
 * Suspends while EvolutionSource builds the table, which is returned as built (null where it is not read).
 */
internal suspend fun evolutionTable(t: PokedexTables): List<List<Evolution>>? = EvolutionSource.table(t)
