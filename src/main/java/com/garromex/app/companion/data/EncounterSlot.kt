package com.garromex.app.companion.data

/** One wild-encounter slot: `species` at [minLevel]..[maxLevel], [percent] of the table's encounter chance. */
data class EncounterSlot(val species: Int, val minLevel: Int, val maxLevel: Int, val percent: Int)
