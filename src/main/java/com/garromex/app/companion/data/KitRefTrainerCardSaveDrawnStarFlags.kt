package com.garromex.app.companion.data

/** Looks up the drawn star flags for a key via [kitRefTrainerCardSaveDrawnStarFlags]. */
internal object KitRefTrainerCardSaveDrawnStarFlags : (String) -> List<Int> by ::kitRefTrainerCardSaveDrawnStarFlags
