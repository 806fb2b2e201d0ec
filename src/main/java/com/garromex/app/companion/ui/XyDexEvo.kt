/*
 * Holds one evolution step between two named species, with optional species numbers.
 */
package com.garromex.app.companion.ui

data class XyDexEvo(
    val from: String, val to: String, val how: String,
    val fromSpecies: Int = 0, val toSpecies: Int = 0,   // for sprites (0 = unknown)
)
