package com.garromex.app.companion.data

/**
 * The world a game hands to its guide: the wild encounters of its maps and the teams of its trainers,
 * as they are for the given save.
 */
interface GuideWorld {
    /** The maps that hold wild encounters. Empty by default. */
    fun wildMaps(): Collection<Int> = emptyList()

    /** The wild Pokémon of map [num] in map [group] for this save. */
    fun encounters(group: Int, num: Int, progress: SaveProgress): MapEncounters

    /** The encounter sets of map [num], each keyed by an id. Empty by default. */
    fun encounterSets(num: Int): List<Pair<Int, MapEncounters>> = emptyList()

    /** The party of [trainer] for this save. */
    fun party(trainer: Int, progress: SaveProgress): List<TrainerMon>

    /** A note on how the game's clock affects the page, or null when there is none. */
    fun clockNote(progress: SaveProgress): String? = null
}
