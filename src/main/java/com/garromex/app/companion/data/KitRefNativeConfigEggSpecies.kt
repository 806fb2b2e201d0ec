package com.garromex.app.companion.data

/** Looks up the egg species id for a key via [kitRefNativeConfigEggSpecies]. */
internal object KitRefNativeConfigEggSpecies : (String) -> Int by ::kitRefNativeConfigEggSpecies
