package com.garromex.app.companion.data

import java.util.Locale

/**
 * A hack's own species/move/item/map-section names and data. The merged views lay these over the
 * shared base tables, so the hack's entries win where both have one.
 */
class HackText(
    val species: Map<Int, String>,
    val types: Map<Int, SpeciesTypes>,
    val moves: Map<Int, MoveInfo>,
    val items: Map<Int, String>,
    val mapSecs: Map<Int, String>,
    val typeNames: Map<Int, String> = emptyMap(),
    val typeChart: Map<Int, Int>? = null,
    val genderRatios: IntArray? = null,
    val ownCase: Boolean = false,
    val ownRegionMap: Boolean = false,
    val moveStats: List<MoveStats>? = null,
    val growthRates: ByteArray? = null,
    val randomized: RandomizedRetailRom? = null,
    val randomizedGuide: RandomizedGuide? = null,
    val abilities: IntArray? = null, val nationalDexEnabled: Boolean = false, val eggGroups: ByteArray? = null,
) {
    /**
     * With map plus, the right-hand map wins on shared keys, so the hack's names replace the base
     * ones. The same holds for each merged view below.
     */
    val speciesMerged: Map<Int, String> by lazy { speciesNames + species }

    val movesMerged: Map<Int, MoveInfo> by lazy { moveData + moves }

    val itemsMerged: Map<Int, String> by lazy { itemNames + items }

    /** Item names as the game writes them: upper-cased unless the hack keeps its own case. */
    val itemsGame: Map<Int, String> by lazy {
        // Locale.ROOT keeps the upper-casing the same whatever the device's language.
        itemNamesFireRedGame + (if (ownCase) items else items.mapValues { it.value.uppercase(Locale.ROOT) })
    }

    val typesMerged: Map<Int, SpeciesTypes> by lazy { speciesTypeData + types }

    val typeNamesMerged: Map<Int, String> by lazy { com.garromex.app.companion.data.typeNames + typeNames }

    /** Base map sections with the hack's names; names for sections the base doesn't know are dropped. */
    val mapSecsMerged: Map<Int, MapSecInfo> by lazy {
        // An id missing from the base table has no section info to copy, so its name is dropped.
        mapSecData + mapSecs.mapNotNull { (id, name) ->
            mapSecData[id]?.let { id to it.copy(name) }
        }
    }

    /**
     * The same rule as above, laid over the Emerald section table instead.
     */
    val emeraldMapSecsMerged: Map<Int, MapSecInfo> by lazy {
        mapSecDataEmerald + mapSecs.mapNotNull { (id, name) ->
            mapSecDataEmerald[id]?.let { id to it.copy(name) }
        }
    }
}
