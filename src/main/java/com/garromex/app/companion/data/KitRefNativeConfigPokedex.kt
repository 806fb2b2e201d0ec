package com.garromex.app.companion.data

/** Looks up the [PokedexTables] for a key via [kitRefNativeConfigPokedex]. */
internal object KitRefNativeConfigPokedex : (String) -> PokedexTables by ::kitRefNativeConfigPokedex
