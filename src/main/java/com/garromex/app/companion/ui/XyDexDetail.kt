package com.garromex.app.companion.ui

/** Per-species Pokédex data (X/Y). The last five fields have defaults. */
data class XyDexDetail(
    val stats: List<Int>,            // HP, Atk, Def, SpA, SpD, Speed
    val abilities: List<String>,     // normal slots
    val hiddenAbility: String?,
    val evolutions: List<XyDexEvo>,  // empty = doesn't evolve
    val moves: List<XyDexMove>,      // level-up learnset
    val areas: List<String>,         // area names
    val category: String? = null,
    val text: String? = null,
    val machines: List<XyDexMachine> = emptyList(),
    val height: String? = null,
    val weight: String? = null,
)
