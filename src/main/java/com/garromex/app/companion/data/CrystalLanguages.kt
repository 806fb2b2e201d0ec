/*
 * Defines four lazily built GameText values for German, French, Italian and Spanish Crystal; each
 * passes its species, move, item and landmark names as lambdas and shares the same map-section and
 * move data.
 */
package com.garromex.app.companion.data

/** German Crystal. */
val CRYSTAL_DE_TEXT: GameText by lazy {
    // German gets its names through getter calls, made only when a lambda runs, while the other
    // three read values directly.
    GameText(
        { getSpeciesNamesCrystalDe() },
        { getMoveNamesCrystalDe() },
        { getItemNamesCrystalDe() },
        emptyList(),
        { getLandmarkNamesCrystalDe() },
        { IntArray(0) },
        { mapSecDataCrystal },
        { moveDataCrystal },
    )
}

/** French Crystal. */
val CRYSTAL_FR_TEXT: GameText by lazy {
    // Every language passes an empty list as the fourth argument and an empty IntArray as the
    // sixth.
    GameText(
        { speciesNamesCrystalFr },
        { moveNamesCrystalFr },
        { itemNamesCrystalFr },
        emptyList(),
        { landmarkNamesCrystalFr },
        { IntArray(0) },
        { mapSecDataCrystal },
        { moveDataCrystal },
    )
}

/** Italian Crystal. */
val CRYSTAL_IT_TEXT: GameText by lazy {
    GameText(
        { speciesNamesCrystalIt },
        { moveNamesCrystalIt },
        { itemNamesCrystalIt },
        emptyList(),
        { landmarkNamesCrystalIt },
        { IntArray(0) },
        { mapSecDataCrystal },
        { moveDataCrystal },
    )
}

/** Spanish Crystal. */
val CRYSTAL_ES_TEXT: GameText by lazy {
    GameText(
        { speciesNamesCrystalEs },
        { moveNamesCrystalEs },
        { itemNamesCrystalEs },
        emptyList(),
        { landmarkNamesCrystalEs },
        { IntArray(0) },
        { mapSecDataCrystal },
        { moveDataCrystal },
    )
}
