package com.garromex.app.companion.data

/** Trade-evolution data for Pokémon Yellow. */
val GB_TRADE_EVO_YELLOW = GbTradeEvo.Gen1(
    stub = 0xD953L, loadedRomBank = 0xFFB8, textId = 0xFF8C,
    displayTextIdInit = 0x01 to 0x6F0E, saveScreenTiles2 = 0x36EC,
    whichPokemon = 0xCF91, forceEvolution = 0xCCD4, linkState = 0xD12A,
    tryEvolvingMon = 0x0E to 0x6DB8, playDefaultMusic = 0x216B, clearScreen = 0x16DD,
    restoreScreen = 0x1C to 0x5D36, redrawMapView = 0x03 to 0x6D59, closeTextDisplay = 0x28D8,
    evosMoves = 0x0E to 0x71E5, internalToDex = gen1InternalToDexYellow,
    signatures = listOf(
        0x3ADB8L to "21d3ccaf77fa91cf4f0601cd",
        0x06F0EL to "afea93cffa0ccfcb472023f0",
        0x71D36L to "cdd83dcdc23dcd832fcdf836",
        0x0ED59L to "fa56d03cc8f0baf5f0d7",
        0x28D8L to "fa5dd3cd8b0f3e90e0b0",
        0x36ECL to "21a0c31181cd0168",
        0x216BL to "cd3e37af4f57eac9",
        0x16DDL to "0168010421a0c33e",
        0x3B1E5L to "61736f73",
    ),
)

/** Red/Blue; shares Yellow's internal-to-Dex table. */
val GB_TRADE_EVO_RED_BLUE = GbTradeEvo.Gen1(
    stub = 0xD954L, loadedRomBank = 0xFFB8, textId = 0xFF8C,
    displayTextIdInit = 0x01 to 0x7096,
    saveScreenTiles2 = 0x36F4, whichPokemon = 0xCF92, forceEvolution = 0xCCD4,
    linkState = 0xD12B, tryEvolvingMon = 0x0E to 0x6D0E, playDefaultMusic = 0x2307,
    clearScreen = 0x190F, restoreScreen = 0x1C to 0x5CA2, redrawMapView = 0x03 to 0x6EDC,
    closeTextDisplay = 0x29E8, evosMoves = 0x0E to 0x705C,
    internalToDex = gen1InternalToDexYellow,
    signatures = listOf(
        0x3AD0EL to "21d3ccaf77fa92cf4f0601cd",
        0x07096L to "afea94cffa0ccfcb472026f0",
        0x71CA2L to "cdd43dcdbe3dcd9030cd0137",
        0x0EEDCL to "fa57d03cc8f0baf5f0d7",
        0x29E8L to "fa5ed3cdbc123e90e0b0",
        0x36F4L to "21a0c31181cd0168",
        0x2307L to "cd4837af4f57eaca",
        0x190FL to "0168010421a0c33e",
        0x3B05CL to "d871e671",
    ),
)

/** Gold/Silver; uses its own reloadmap/end command bytes. */
val GB_TRADE_EVO_GOLD_SILVER = GbTradeEvo.Gen2(
    script = 0xC1D9, curPartyMon = 0xD005, linkMode = 0xD042,
    evolvePokemon = 0x10 to 0x61DB, evosAttacks = 0x10 to 0x67BD,
    signatures = listOf(
        0x421DBL to "21d1d0af77fa05d04f0601cd",
        0x427BDL to "b369ce69",
        0x96C00L to "3a6d",
        0x96C1AL to "9574",
        0x96CD8L to "0373",
        0x96D04L to "cc79",
    ),
    reloadmapCommand = 0x7A,
    endCommand = 0x90,
)

/** Crystal. */
val GB_TRADE_EVO_CRYSTAL = GbTradeEvo.Gen2(
    script = 0xCFD8, curPartyMon = 0xD109, linkMode = 0xC2DC,
    evolvePokemon = 0x10 to 0x61D8, evosAttacks = 0x10 to 0x65B1,
    signatures = listOf(
        0x421D8L to "21e8d1af77fa09d14f0601cd",
        0x425B1L to "a767c267",
        0x96CCDL to "176e",
        0x96CE7L to "2376",
        0x96DA7L to "9174",
        0x96DD3L to "747b",
    ),
)
