/*
 * Answers the SaveGameData questions for the vanilla Gen 3 games by passing each one on to a
 * lookup elsewhere. Names come from the package's species, move and item tables, species facts
 * come from Gen3Species, and move and item rules come from Gen3Legal. It holds no state of its
 * own.
 */
package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.itemNames
import com.garromex.app.companion.data.moveData
import com.garromex.app.companion.data.speciesNames

/**
 * [SaveGameData] for the vanilla Gen 3 games, backed by the species, move and
 * item tables in this package.
 */
object Gen3GameData : SaveGameData {
    override fun speciesName(species: Int) = speciesNames[species]
    /**
     * The safe call gives null when the move lookup has no entry.
     */
    override fun moveName(move: Int) = moveData[move]?.name
    override fun itemName(item: Int) = itemNames[item]
    override fun abilityName(ability: Int) = Gen3Species.abilityName(ability)

    override fun nationalDex(species: Int) = Gen3Species.nationalDex(species)
    override fun abilities(species: Int) = Gen3Species.abilities(species)
    override fun genderRatio(species: Int) = Gen3Species.genderRatio(species)
    override fun baseStats(species: Int) = Gen3Species.baseStats(species)
    override fun expForLevel(species: Int, level: Int) = Gen3Species.expForLevel(species, level)

    /**
     * Gives 0 for ids outside 1..354 or missing from the vanilla moves table.
     */
    override fun basePp(move: Int) = Gen3Legal.basePp(move)
    override fun isMail(item: Int) = Gen3Legal.isMail(item)

    // Species ids in the vanilla games.
    override val wurmpleLine = 290..294
    override val shedinja = 303
    override val unown = 201
}
