package com.garromex.app.companion.data

/** Looks up the regional Dex values for a key via [kitRefTrainerCardSaveRegionalDex]. */
internal object KitRefTrainerCardSaveRegionalDexB : (String) -> IntArray by ::kitRefTrainerCardSaveRegionalDex
