package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.gen3ExperienceTables
import com.garromex.app.companion.data.gen3GrowthRates

/**
 * Species facts the save editor needs from generation 3: base stats, abilities,
 * the 254/255 gender sentinels, and growth-rate level->EXP curves.
 * Generated tables live in SaveSpeciesGen.kt and SpeciesDexGen.kt.
 */
object Gen3Species {
    const val SHEDINJA: Int = 303
    const val UNOWN: Int = 201

    /** HP, Atk, Def, Spe, SpA, SpD */
    fun baseStats(species: Int): IntArray = IntArray(6) { i ->
        val idx = species * 6 + i
        // Stats form a flat table of six per species, so species 3 reads indices 18..23. A species
        // past the table gets all zeros instead of throwing.
        if (idx in saveBaseStats.indices) saveBaseStats[idx] else 0
    }

    /** Ability1/Ability2 mapping: an empty or duplicated second ability collapses to slot 0. */
    fun abilities(species: Int): List<Int> {
        val a1 = if (species * 2 in saveAbilities.indices) saveAbilities[species * 2] else 0
        val a2 = if (species * 2 + 1 in saveAbilities.indices) saveAbilities[species * 2 + 1] else 0
        return if (a2 == 0 || a2 == a1) listOf(a1) else listOf(a1, a2)
    }

    fun ability(species: Int, abilityNum: Int): Int {
        val list = abilities(species)
        // An out-of-range slot falls back to slot 0, so slot 1 on a single-ability species returns
        // its only ability.
        return if (abilityNum in list.indices) list[abilityNum] else list[0]
    }

    /** National Dex number (bounded 1..386), or null. */
    fun nationalDex(species: Int): Int? =
        speciesNationalDex.getOrNull(species)?.takeIf { it in 1..386 }

    fun abilityName(id: Int): String = saveAbilityNames.getOrElse(id) { "#$id" }

    /** Gender ratio byte: 0=always male, 254=always female, 255=genderless. */
    fun genderRatio(species: Int): Int = saveGenderRatios.getOrElse(species) { 255 }

    /**
     * 0, 254 and 255 each fix one gender or none, so only other ratios allow both.
     */
    fun hasBothGenders(species: Int): Boolean = genderRatio(species) !in setOf(0, 254, 255)

    /** True for species IDs in the Wurmple evolution line. */
    internal fun wurmpleLine(species: Int): Boolean = (nationalDex(species) ?: 0) in 265..269

    /** Total EXP for [level], or 0 for unknown growth rate/level. */
    fun expForLevel(species: Int, level: Int): Long {
        // An unknown species and a level outside the table both give 0, not an error.
        val rate = gen3GrowthRates.getOrNull(species)?.toInt() ?: return 0L
        return (gen3ExperienceTables.getOrNull(rate)?.getOrNull(level) ?: return 0L).toLong()
    }
}
