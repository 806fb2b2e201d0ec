package com.garromex.app.companion.data

/** Looks up the [CardStyle] for a key via [kitRefTrainerCardSaveStyle]. */
internal object KitRefTrainerCardSaveStyleB : (String) -> CardStyle by ::kitRefTrainerCardSaveStyle
