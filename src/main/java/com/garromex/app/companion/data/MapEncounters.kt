package com.garromex.app.companion.data

/** One map's encounter set (per-method slots; empty lists for tables the map lacks). */
data class MapEncounters(
    val grass: List<EncounterSlot>,
    val water: List<EncounterSlot>,
    val rockSmash: List<EncounterSlot>,
    val oldRod: List<EncounterSlot>,
    val goodRod: List<EncounterSlot>,
    val superRod: List<EncounterSlot>,
    // Optional tables; default to empty.
    val headbutt: List<EncounterSlot> = emptyList(),
    val headbuttRare: List<EncounterSlot> = emptyList(),
    val sand: List<EncounterSlot> = emptyList(),
    val dive: List<EncounterSlot> = emptyList(),
) {
    /**
     * True only when all ten tables are empty, so a map with only an optional table such as
     * headbutt still has encounters.
     */
    fun isEmpty(): Boolean = grass.isEmpty() && water.isEmpty() && rockSmash.isEmpty() &&
        oldRod.isEmpty() && goodRod.isEmpty() && superRod.isEmpty() &&
        headbutt.isEmpty() && headbuttRare.isEmpty() && sand.isEmpty() && dive.isEmpty()
}
