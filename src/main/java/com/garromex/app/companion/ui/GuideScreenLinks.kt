/*
 * Fetches, through DexDetails, the evolution links from the given Pokédex tables, keyed by number.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.data.DexDetails
import com.garromex.app.companion.data.EvoLink
import com.garromex.app.companion.data.PokedexTables

internal suspend fun guideLinks(linkTables: PokedexTables): Map<Int, List<EvoLink>> = DexDetails.evolutions(linkTables)
