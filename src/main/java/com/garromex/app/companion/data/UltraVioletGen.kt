/*
 * Declares read-only top-level maps keyed by integer id, each holding only the entries written
 * here.
 */
package com.garromex.app.companion.data

/**
 * Ultra Violet — species, move, item and map section data.
 */
val speciesNamesUltraViolet: Map<Int, String> = mapOf(252 to "White Hand")
val speciesTypesUltraViolet: Map<Int, SpeciesTypes> = mapOf(130 to SpeciesTypes(11, 16))

/**
 * Empty map, so get on any move id returns null.
 */
val moveDataUltraViolet: Map<Int, MoveInfo> = emptyMap()

// Item names.
val itemNamesUltraViolet: Map<Int, String> = mapOf(
    12 to "White Ball",
    347 to "Land Deed",
)

// Map section names.
val mapSecNamesUltraViolet: Map<Int, String> = mapOf(
    100 to "000",
    130 to "000",
    131 to "Diglett\u2018s Cave",
    155 to "000",
    156 to "Catacombs",
    157 to "Meteor Site",
    158 to "Haunted Forest",
    171 to "Dread Mountain",
    172 to "Guardian Meadow",
    173 to "4-Points Isle",
)
