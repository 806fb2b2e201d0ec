package com.garromex.app.companion.data

/** Looks up the [DexFlags] for a key via [kitRefTrainerCardSaveDexFlags]. */
internal object KitRefTrainerCardSaveDexFlags : (String) -> DexFlags by ::kitRefTrainerCardSaveDexFlags
