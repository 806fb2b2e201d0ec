package com.garromex.app.companion.data

// Quetzal type names (18 types)
val typeNamesQuetzal = mapOf(
    0 to "Normal",
    1 to "Fighting",
    2 to "Flying",
    3 to "Poison",
    4 to "Ground",
    5 to "Rock",
    6 to "Bug",
    7 to "Ghost",
    8 to "Steel",
    10 to "Fire",
    11 to "Water",
    12 to "Grass",
    13 to "Electric",
    14 to "Psychic",
    15 to "Ice",
    16 to "Dragon",
    17 to "Dark",
    18 to "Fairy",
)

// Quetzal effectiveness, keyed by attacking type * 100 + defending type: 200=SE, 100=NE, 50=NVE, 0=Immune
val typeEffectivenessQuetzal = mapOf(
    // NORMAL into
    5 to 50,        // NVE: Rock
    7 to 0,         // Immune: Ghost
    8 to 50,        // NVE: Steel
    // FIGHTING into
    100 to 200,     // SE: Normal
    102 to 50,      // NVE: Flying
    103 to 50,      // NVE: Poison
    105 to 200,     // SE: Rock
    106 to 50,      // NVE: Bug
    107 to 0,       // Immune: Ghost
    108 to 200,     // SE: Steel
    114 to 50,      // NVE: Psychic
    115 to 200,     // SE: Ice
    117 to 200,     // SE: Dark
    118 to 50,      // NVE: Fairy
    // FLYING into
    201 to 200,     // SE: Fighting
    205 to 50,      // NVE: Rock
    206 to 200,     // SE: Bug
    208 to 50,      // NVE: Steel
    212 to 200,     // SE: Grass
    213 to 50,      // NVE: Electric
    // POISON into
    303 to 50,      // NVE: Poison
    304 to 50,      // NVE: Ground
    305 to 50,      // NVE: Rock
    307 to 50,      // NVE: Ghost
    308 to 0,       // Immune: Steel
    312 to 200,     // SE: Grass
    318 to 200,     // SE: Fairy
    // GROUND into
    402 to 0,       // Immune: Flying
    403 to 200,     // SE: Poison
    405 to 200,     // SE: Rock
    406 to 50,      // NVE: Bug
    408 to 200,     // SE: Steel
    410 to 200,     // SE: Fire
    412 to 50,      // NVE: Grass
    413 to 200,     // SE: Electric
    // ROCK into
    501 to 50,      // NVE: Fighting
    502 to 200,     // SE: Flying
    504 to 50,      // NVE: Ground
    506 to 200,     // SE: Bug
    508 to 50,      // NVE: Steel
    510 to 200,     // SE: Fire
    515 to 200,     // SE: Ice
    // BUG into
    601 to 50,      // NVE: Fighting
    602 to 50,      // NVE: Flying
    603 to 50,      // NVE: Poison
    607 to 50,      // NVE: Ghost
    608 to 50,      // NVE: Steel
    610 to 50,      // NVE: Fire
    612 to 200,     // SE: Grass
    614 to 200,     // SE: Psychic
    617 to 200,     // SE: Dark
    618 to 50,      // NVE: Fairy
    // GHOST into
    700 to 0,       // Immune: Normal
    707 to 200,     // SE: Ghost
    714 to 200,     // SE: Psychic
    717 to 50,      // NVE: Dark
    // STEEL into
    805 to 200,     // SE: Rock
    808 to 50,      // NVE: Steel
    810 to 50,      // NVE: Fire
    811 to 50,      // NVE: Water
    813 to 50,      // NVE: Electric
    815 to 200,     // SE: Ice
    818 to 200,     // SE: Fairy
    // FIRE into
    1005 to 50,     // NVE: Rock
    1006 to 200,    // SE: Bug
    1008 to 200,    // SE: Steel
    1010 to 50,     // NVE: Fire
    1011 to 50,     // NVE: Water
    1012 to 200,    // SE: Grass
    1015 to 200,    // SE: Ice
    1016 to 50,     // NVE: Dragon
    // WATER into
    1104 to 200,    // SE: Ground
    1105 to 200,    // SE: Rock
    1110 to 200,    // SE: Fire
    1111 to 50,     // NVE: Water
    1112 to 50,     // NVE: Grass
    1116 to 50,     // NVE: Dragon
    // GRASS into
    1202 to 50,     // NVE: Flying
    1203 to 50,     // NVE: Poison
    1204 to 200,    // SE: Ground
    1205 to 200,    // SE: Rock
    1206 to 50,     // NVE: Bug
    1208 to 50,     // NVE: Steel
    1210 to 50,     // NVE: Fire
    1211 to 200,    // SE: Water
    1212 to 50,     // NVE: Grass
    1216 to 50,     // NVE: Dragon
    // ELECTRIC into
    1302 to 200,    // SE: Flying
    1304 to 0,      // Immune: Ground
    1311 to 200,    // SE: Water
    1312 to 50,     // NVE: Grass
    1313 to 50,     // NVE: Electric
    1316 to 50,     // NVE: Dragon
    // PSYCHIC into
    1401 to 200,    // SE: Fighting
    1403 to 200,    // SE: Poison
    1408 to 50,     // NVE: Steel
    1414 to 50,     // NVE: Psychic
    1417 to 0,      // Immune: Dark
    // ICE into
    1502 to 200,    // SE: Flying
    1504 to 200,    // SE: Ground
    1508 to 50,     // NVE: Steel
    1510 to 50,     // NVE: Fire
    1511 to 50,     // NVE: Water
    1512 to 200,    // SE: Grass
    1515 to 50,     // NVE: Ice
    1516 to 200,    // SE: Dragon
    // DRAGON into
    1608 to 50,     // NVE: Steel
    1616 to 200,    // SE: Dragon
    1618 to 0,      // Immune: Fairy
    // DARK into
    1701 to 50,     // NVE: Fighting
    1707 to 200,    // SE: Ghost
    1714 to 200,    // SE: Psychic
    1717 to 50,     // NVE: Dark
    1718 to 50,     // NVE: Fairy
    // FAIRY into
    1801 to 200,    // SE: Fighting
    1803 to 50,     // NVE: Poison
    1808 to 50,     // NVE: Steel
    1810 to 50,     // NVE: Fire
    1816 to 200,    // SE: Dragon
    1817 to 200,    // SE: Dark
)
