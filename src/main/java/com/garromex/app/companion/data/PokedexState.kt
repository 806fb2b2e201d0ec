package com.garromex.app.companion.data

/** Pokédex progress: [seen] and [caught] species and the [national] dex flag. */
data class PokedexState(
    val tables: PokedexTables,
    val seen: Set<Int>,
    val caught: Set<Int>,
    val national: Boolean,
)
