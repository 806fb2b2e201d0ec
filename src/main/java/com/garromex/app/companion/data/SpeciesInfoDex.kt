package com.garromex.app.companion.data

/** Per-game SpeciesInfo struct layout (offsets within each species record). */
data class SpeciesInfoDex(
    val stride: Int,
    val catchRateOff: Int = 8,
    val genderOff: Int = 18,
    val eggGroupsOff: Int = 22,
    val abilitiesOff: Int = 24,
    val categoryOff: Int = 31,
    val natDexOff: Int = 60,
    val descriptionOff: Int = 76,
    val frontPicOff: Int = 88,
    val paletteOff: Int,
    /** footprint / learnset / evolution offsets. -1 = unknown. */
    val footprintOff: Int = -1,
    val levelUpOff: Int = -1,
    val teachableOff: Int = -1,
    val evolutionsOff: Int = -1,
)
