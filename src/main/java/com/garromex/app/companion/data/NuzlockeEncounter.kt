/*
 * Holds one encounter record pairing an area number, its name, a species and an outcome.
 */
package com.garromex.app.companion.data

data class NuzlockeEncounter(
    val area: Int,
    val areaName: String,
    val species: Int,
    val outcome: NuzlockeOutcome,
)
