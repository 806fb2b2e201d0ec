/*
 * Builds one snapshot of battle, location and party state for the Nuzlocke overlay from a
 * SnapshotView. The of function picks the opponent and maps the area id. It converts species
 * numbers to national numbering when a pokedex is present and otherwise keeps the game's own
 * numbers.
 */
package com.garromex.app.companion.data

/** One read of everything the Nuzlocke overlay needs. */
data class NuzlockeSample(
    val inBattle: Boolean, val trainer: Boolean?, val area: Int, val areaName: String,
    val foeSpecies: Int, val foeName: String, val party: List<NuzlockePartyMon>,
    val caught: Set<Int>?, val menuUp: Boolean = true,
    /** `foeSpecies` in the same (national) numbering as [party]/[caught]. */
    val foeDex: Int = foeSpecies,
) {
    companion object {
        fun of(s: SnapshotView): NuzlockeSample {
            // The foe is the first opponent slot with a nonzero species, a level of 1..100 and a
            // name in activeSpeciesNames. If none qualifies, foeSpecies and foeDex are 0 and
            // foeName is empty.
            val foe = s.battleOpponent
                .firstOrNull { it.species != 0 && it.level in 1..100 && activeSpeciesNames[it.species] != null }
            // Gen 1 games other than BROWN pass the map section id through gen1Area, and all other
            // games use it unchanged.
            return NuzlockeSample(
                inBattle = s.inBattle, trainer = s.isTrainerBattle,
                area = if (isGen1(s.game) && s.game != GameKind.BROWN) gen1Area(s.regionMapSectionId) else s.regionMapSectionId,
                areaName = s.location.mapSecName,
                foeSpecies = foe?.species ?: 0, foeName = foe?.name.orEmpty(),
                party = s.party.map { NuzlockePartyMon(nuzlockeId(it.personality), it.species, it.shownName, it.level, it.hp, it.maxHp, it.isEgg, s.pokedex?.let { p -> PokedexSource.nationalOf(p.tables, it.species) } ?: it.species) },
                caught = s.pokedex?.caught,
                // battle input states 2..5 count as a menu being up
                menuUp = s.battleInputState in 2..5,
                foeDex = foe?.let { s.pokedex?.let { p -> PokedexSource.nationalOf(p.tables, it.species) } ?: it.species } ?: 0)
        }
    }
}
