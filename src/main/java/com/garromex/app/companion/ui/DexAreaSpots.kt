package com.garromex.app.companion.ui

import com.garromex.app.companion.data.CatchSpot
import com.garromex.app.companion.data.DexDetails
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.GuideTables
import com.garromex.app.companion.data.GuideWorld

/**
 * [DexDetails.catchSpots] when a guide is bound, else [DexDetails.worldCatchSpots] from the world; empty when neither
 * yields any spots.
 */
internal fun dexAreaSpots(g: GuideTables?, species: Int, world: GuideWorld?, game: GameKind): List<CatchSpot> =
    (if (g != null) DexDetails.catchSpots(g, species) else world?.let { DexDetails.worldCatchSpots(it, game, species) }).orEmpty()
