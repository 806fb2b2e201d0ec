package com.garromex.app.companion.ui

// Guide tab: evolutions of the given party species, using the dex detail
// of each species.
private class XyGuideTabEvolvingLoader(
    private val species: List<Int>,
) {
    /**
     * Each species' detail is loaded through XyDexNow whenever xyPartyEvolutions asks for it.
     */
    suspend operator fun invoke(): List<XyDexEvo> =
        xyPartyEvolutions(species) { species -> XyDexNow.load(species) }
}
