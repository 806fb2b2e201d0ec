package com.garromex.app.companion.data

/**
 * Per-game layout for a Gen 4 game: save data pointer, offsets and lookup tables.
 */
data class Gen4Config(
    val saveDataPtr: Long,

    val bodyOff: Int = 0x14,
    val trainerOff: Int,
    val partyOff: Int,
    val bagOff: Int,
    val locationOff: Int,
    val repelStepsOff: Int?,

    val pocketSizes: IntArray = intArrayOf(165, 50, 100, 12, 40, 64, 15, 30),
    val savePockets: IntArray? = null,
    val pokedexOff: Int? = null,
    val nationalDexOff: Int = 0,
    val nationalDexAlways: Boolean = false,
    val dexFlagBytes: Int = 0x40,
    val dexSeenOff: Int? = null,
    /** Heartfelt Gold's wider Pokédex block and the offset of its form flags (-1 = none). */
    val dexWide: Boolean = false,
    val dexFormsOff: Int = -1,
    val pokedexTables: PokedexTables? = null,

    val mapPlaces: Map<Int, String>,
    val mapPlaceIds: Map<Int, Int> = emptyMap(),
    val itemPockets: Map<Int, Int>,
    val flySpots: List<FlySpot> = emptyList(),

    val battle: Gen4Battle? = null,
    val managedBattle: Gen4ManagedBattle? = null,
    val townMap: Gen4TownMap? = null,
    val flagsOff: Int = -1,               // -1 = unmapped
    val pokegear: Gen4Pokegear? = null,
    val pokegearWordOff: Int = -1,        // -1 = unmapped
    val varsFlagsOff: Int = -1,           // -1 = unmapped
    val numVars: Int = 0,
    val kantoBadgesOff: Int = -1,         // -1 = unmapped
    val maxSpecies: Int = 493,
    val formSpecies: ((Int, Int) -> Int)? = null,
)
