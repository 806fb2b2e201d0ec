package com.garromex.app.companion.ui

// Learnset section: loads the dex detail for the given species.
private class XyLearnSectionDetailLoader(
    private val species: Int,
) {
    /**
     * The species is fixed at construction, and every call loads it again.
     */
    suspend operator fun invoke(): XyDexDetail? = XyDexNow.load(species)
}
