package com.garromex.app.companion.data

/** Looks up the regional Dex values for a key via [kitRefTrainerCardSaveRegionalDex]. */
internal object KitRefTrainerCardSaveRegionalDex : (String) -> IntArray by ::kitRefTrainerCardSaveRegionalDex
