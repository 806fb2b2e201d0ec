package com.garromex.app.companion.data

/** Looks up the [DexFlags] for a key via [kitRefPokedexTablesFlags]. */
internal object KitRefPokedexTablesFlags : (String) -> DexFlags by ::kitRefPokedexTablesFlags
