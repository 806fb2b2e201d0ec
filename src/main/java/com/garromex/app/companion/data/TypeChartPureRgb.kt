package com.garromex.app.companion.data

// PureRGB type names
val typeNamesPureRgb = mapOf(
    0 to "NORMAL",
    1 to "FIGHTING",
    2 to "FLYING",
    3 to "POISON",
    4 to "GROUND",
    5 to "ROCK",
    6 to "NONE",
    7 to "BUG",
    8 to "GHOST",
    9 to "CRYSTAL",
    10 to "GROUND",
    17 to "TRI",
    18 to "FLOATING",
    19 to "MAGMA",
    20 to "FIRE",
    21 to "WATER",
    22 to "GRASS",
    23 to "ELECTRIC",
    24 to "PSYCHIC",
    25 to "ICE",
    26 to "DRAGON",
)

// PureRGB effectiveness, keyed by attacking type * 100 + defending type: 200=SE, 100=NE, 50=NVE, 0=Immune
val typeEffectivenessPureRgb = mapOf(
    5 to 50,       // NORMAL into ROCK: NVE
    8 to 0,        // NORMAL into GHOST: Immune
    9 to 50,       // NORMAL into CRYSTAL: NVE
    100 to 200,    // FIGHTING into NORMAL: SE
    102 to 50,     // FIGHTING into FLYING: NVE
    103 to 50,     // FIGHTING into POISON: NVE
    105 to 200,    // FIGHTING into ROCK: SE
    107 to 50,     // FIGHTING into BUG: NVE
    108 to 0,      // FIGHTING into GHOST: Immune
    109 to 200,    // FIGHTING into CRYSTAL: SE
    124 to 50,     // FIGHTING into PSYCHIC: NVE
    125 to 200,    // FIGHTING into ICE: SE
    201 to 200,    // FLYING into FIGHTING: SE
    205 to 50,     // FLYING into ROCK: NVE
    207 to 200,    // FLYING into BUG: SE
    209 to 50,     // FLYING into CRYSTAL: NVE
    222 to 200,    // FLYING into GRASS: SE
    223 to 50,     // FLYING into ELECTRIC: NVE
    303 to 50,     // POISON into POISON: NVE
    304 to 50,     // POISON into GROUND: NVE
    305 to 50,     // POISON into ROCK: NVE
    307 to 200,    // POISON into BUG: SE
    308 to 50,     // POISON into GHOST: NVE
    309 to 50,     // POISON into CRYSTAL: NVE
    322 to 200,    // POISON into GRASS: SE
    402 to 0,      // GROUND into FLYING: Immune
    403 to 200,    // GROUND into POISON: SE
    405 to 200,    // GROUND into ROCK: SE
    407 to 50,     // GROUND into BUG: NVE
    409 to 200,    // GROUND into CRYSTAL: SE
    418 to 0,      // GROUND into FLOATING: Immune
    420 to 200,    // GROUND into FIRE: SE
    422 to 50,     // GROUND into GRASS: NVE
    423 to 200,    // GROUND into ELECTRIC: SE
    501 to 50,     // ROCK into FIGHTING: NVE
    502 to 200,    // ROCK into FLYING: SE
    504 to 50,     // ROCK into GROUND: NVE
    507 to 200,    // ROCK into BUG: SE
    520 to 200,    // ROCK into FIRE: SE
    525 to 200,    // ROCK into ICE: SE
    701 to 50,     // BUG into FIGHTING: NVE
    702 to 50,     // BUG into FLYING: NVE
    703 to 200,    // BUG into POISON: SE
    708 to 50,     // BUG into GHOST: NVE
    720 to 50,     // BUG into FIRE: NVE
    722 to 200,    // BUG into GRASS: SE
    724 to 200,    // BUG into PSYCHIC: SE
    800 to 0,      // GHOST into NORMAL: Immune
    808 to 200,    // GHOST into GHOST: SE
    824 to 200,    // GHOST into PSYCHIC: SE
    1003 to 200,   // GROUND (10) into POISON: SE
    1005 to 200,   // GROUND (10) into ROCK: SE
    1007 to 50,    // GROUND (10) into BUG: NVE
    1020 to 200,   // GROUND (10) into FIRE: SE
    1022 to 50,    // GROUND (10) into GRASS: NVE
    1023 to 200,   // GROUND (10) into ELECTRIC: SE
    1702 to 200,   // TRI into FLYING: SE
    1705 to 50,    // TRI into ROCK: NVE
    1707 to 200,   // TRI into BUG: SE
    1709 to 50,    // TRI into CRYSTAL: NVE
    1720 to 50,    // TRI into FIRE: NVE
    1722 to 200,   // TRI into GRASS: SE
    1723 to 50,    // TRI into ELECTRIC: NVE
    2005 to 50,    // FIRE into ROCK: NVE
    2007 to 200,   // FIRE into BUG: SE
    2009 to 50,    // FIRE into CRYSTAL: NVE
    2019 to 0,     // FIRE into MAGMA: Immune
    2020 to 50,    // FIRE into FIRE: NVE
    2021 to 50,    // FIRE into WATER: NVE
    2022 to 200,   // FIRE into GRASS: SE
    2025 to 200,   // FIRE into ICE: SE
    2026 to 50,    // FIRE into DRAGON: NVE
    2104 to 200,   // WATER into GROUND: SE
    2105 to 200,   // WATER into ROCK: SE
    2109 to 50,    // WATER into CRYSTAL: NVE
    2119 to 0,     // WATER into MAGMA: Immune
    2120 to 200,   // WATER into FIRE: SE
    2121 to 50,    // WATER into WATER: NVE
    2122 to 50,    // WATER into GRASS: NVE
    2126 to 50,    // WATER into DRAGON: NVE
    2202 to 50,    // GRASS into FLYING: NVE
    2203 to 50,    // GRASS into POISON: NVE
    2204 to 200,   // GRASS into GROUND: SE
    2205 to 200,   // GRASS into ROCK: SE
    2207 to 50,    // GRASS into BUG: NVE
    2220 to 50,    // GRASS into FIRE: NVE
    2221 to 200,   // GRASS into WATER: SE
    2222 to 50,    // GRASS into GRASS: NVE
    2226 to 50,    // GRASS into DRAGON: NVE
    2302 to 200,   // ELECTRIC into FLYING: SE
    2304 to 0,     // ELECTRIC into GROUND: Immune
    2321 to 200,   // ELECTRIC into WATER: SE
    2322 to 50,    // ELECTRIC into GRASS: NVE
    2323 to 50,    // ELECTRIC into ELECTRIC: NVE
    2326 to 50,    // ELECTRIC into DRAGON: NVE
    2401 to 200,   // PSYCHIC into FIGHTING: SE
    2403 to 200,   // PSYCHIC into POISON: SE
    2424 to 50,    // PSYCHIC into PSYCHIC: NVE
    2502 to 200,   // ICE into FLYING: SE
    2504 to 200,   // ICE into GROUND: SE
    2509 to 50,    // ICE into CRYSTAL: NVE
    2520 to 100,   // ICE into FIRE: NE
    2521 to 50,    // ICE into WATER: NVE
    2522 to 200,   // ICE into GRASS: SE
    2525 to 50,    // ICE into ICE: NVE
    2526 to 200,   // ICE into DRAGON: SE
    2626 to 200    // DRAGON into DRAGON: SE
)
