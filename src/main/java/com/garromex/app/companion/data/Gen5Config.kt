/*
 * Collects the pointers, offsets, sizes and lookup tables that describe one data layout into a
 * single immutable value; only saveControlPtr and zonePlaces must be passed, and every other field
 * has a default.
 */
package com.garromex.app.companion.data

/**
 * As a data class, copy() can change single fields, but the generated equals and hashCode compare
 * IntArray fields by reference, not content; the default pocketSizes and savePockets each hold
 * five entries, position by position.
 */
data class Gen5Config(
    val saveControlPtr: Long,
    val offBackupSystem: Int = 0x10,
    val offImage: Int = 0x34,
    val imageSize: Int = 0x24000,          // 147456
    val partyOff: Int = 0x18E00,
    val trainerOff: Int = 0x19400,
    val bagOff: Int = 0x18400,
    val pocketSizes: IntArray = intArrayOf(310, 83, 109, 48, 64),
    val savePockets: IntArray = intArrayOf(0, 4, 2, 5, 3),
    val moneyOff: Int = 0x21200,
    val badgesOff: Int = 0x21204,
    val locationOff: Int = 0x19500,
    val gameSystemPtr: Long = 0,
    val offGameData: Int = 0x1C,
    val offZone: Int = 0x114,
    val pokedexOff: Int = 0x21600,
    val pokedexTables: PokedexTables? = null,
    val varsFlagsOff: Int = 0x20100,
    val numVars: Int = 318,
    val numFlags: Int = 2912,
    val repelStepsOff: Int? = null,
    val zonePlaces: Map<Int, String>,
    val zonePlaceIds: Map<Int, Int> = emptyMap(),
    val battle: Gen5Battle? = null,
    val maxSpecies: Int = 649,
    val pokedexSpecies: Int = 649,
    val townMapPlaces: List<Gen5TownMapPlace> = emptyList(),
    val townMapZones: IntArray? = null,
    val libertyPass: Int = 0,
    val firstArrival: Int = 0x9B0,         // 2480
    val arrivalCount: Int = 32,
    val regionalDex: IntArray? = null,
    val extraDex: Gen5ExtraDex? = null,
    val flagBanks: List<Gen5FlagBank> = emptyList()
)
