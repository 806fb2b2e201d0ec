package com.garromex.app.companion.data

/** Looks up the [DexFlags] for a key via [kitRefTrainerCardSaveDexFlags]. */
internal object KitRefTrainerCardSaveDexFlagsB : (String) -> DexFlags by ::kitRefTrainerCardSaveDexFlags
