package com.garromex.app.companion.ui

import com.garromex.app.companion.data.GameGuide
import com.garromex.app.companion.data.GuideId
import com.garromex.app.companion.data.GuideTables
import com.garromex.app.companion.data.PokedexTables

/**
 * One game's guide source, bundled: the guide text, the evolution tables, the live ROM tables and the guide id.
 */
class GuideSource(
    val text: GameGuide,
    val evolutions: PokedexTables?,
    val live: GuideTables?,
    val id: GuideId?,
)
