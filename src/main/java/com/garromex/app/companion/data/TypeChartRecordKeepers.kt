package com.garromex.app.companion.data

/** Type names mapped to their type IDs */
val typeNamesRecordKeepers: Map<Int, String> = mapOf(
    1 to "Normal",
    2 to "Fighting",
    3 to "Flying",
    4 to "Poison",
    5 to "Ground",
    6 to "Rock",
    7 to "Bug",
    8 to "Ghost",
    9 to "Steel",
    // 10 is skipped
    11 to "Fire",
    12 to "Water",
    13 to "Grass",
    14 to "Electric",
    15 to "Psychic",
    16 to "Ice",
    17 to "Dragon",
    18 to "Dark",
    19 to "Fairy"
)

/**
 * Type effectiveness chart.
 * Keys are encoded as attackerTypeId * 100 + defenderTypeId.
 */
val typeEffectivenessRecordKeepers: Map<Int, Int> = mapOf(
    // Normal attacking
    106 to 50,  // Normal -> Rock
    108 to 25,  // Normal -> Ghost
    109 to 50,  // Normal -> Steel

    // Fighting attacking
    201 to 150, // Fighting -> Normal
    203 to 50,  // Fighting -> Flying
    204 to 50,  // Fighting -> Poison
    206 to 150, // Fighting -> Rock
    207 to 50,  // Fighting -> Bug
    208 to 25,  // Fighting -> Ghost
    209 to 150, // Fighting -> Steel
    215 to 50,  // Fighting -> Psychic
    216 to 150, // Fighting -> Ice
    218 to 150, // Fighting -> Dark
    219 to 50,  // Fighting -> Fairy

    // Flying attacking
    302 to 150, // Flying -> Fighting
    306 to 50,  // Flying -> Rock
    307 to 150, // Flying -> Bug
    309 to 50,  // Flying -> Steel
    313 to 150, // Flying -> Grass
    314 to 50,  // Flying -> Electric

    // Poison attacking
    404 to 50,  // Poison -> Poison
    405 to 50,  // Poison -> Ground
    406 to 50,  // Poison -> Rock
    408 to 50,  // Poison -> Ghost
    409 to 25,  // Poison -> Steel
    413 to 150, // Poison -> Grass
    419 to 150, // Poison -> Fairy

    // Ground attacking
    503 to 25,  // Ground -> Flying
    504 to 150, // Ground -> Poison
    506 to 150, // Ground -> Rock
    507 to 50,  // Ground -> Bug
    509 to 150, // Ground -> Steel
    511 to 150, // Ground -> Fire
    513 to 50,  // Ground -> Grass
    514 to 150, // Ground -> Electric

    // Rock attacking
    602 to 50,  // Rock -> Fighting
    603 to 150, // Rock -> Flying
    605 to 50,  // Rock -> Ground
    607 to 150, // Rock -> Bug
    609 to 50,  // Rock -> Steel
    611 to 150, // Rock -> Fire
    616 to 150, // Rock -> Ice

    // Bug attacking
    702 to 50,  // Bug -> Fighting
    703 to 50,  // Bug -> Flying
    704 to 50,  // Bug -> Poison
    708 to 50,  // Bug -> Ghost
    709 to 50,  // Bug -> Steel
    711 to 50,  // Bug -> Fire
    713 to 150, // Bug -> Grass
    715 to 150, // Bug -> Psychic
    718 to 150, // Bug -> Dark
    719 to 50,  // Bug -> Fairy

    // Ghost attacking
    801 to 25,  // Ghost -> Normal
    808 to 150, // Ghost -> Ghost
    815 to 150, // Ghost -> Psychic
    818 to 50,  // Ghost -> Dark

    // Steel attacking
    906 to 150, // Steel -> Rock
    909 to 50,  // Steel -> Steel
    911 to 50,  // Steel -> Fire
    912 to 50,  // Steel -> Water
    914 to 50,  // Steel -> Electric
    916 to 150, // Steel -> Ice
    919 to 150, // Steel -> Fairy

    // Fire attacking
    1106 to 50,  // Fire -> Rock
    1107 to 150, // Fire -> Bug
    1109 to 150, // Fire -> Steel
    1111 to 50,  // Fire -> Fire
    1112 to 50,  // Fire -> Water
    1113 to 150, // Fire -> Grass
    1116 to 150, // Fire -> Ice
    1117 to 50,  // Fire -> Dragon

    // Water attacking
    1205 to 150, // Water -> Ground
    1206 to 150, // Water -> Rock
    1211 to 150, // Water -> Fire
    1212 to 50,  // Water -> Water
    1213 to 50,  // Water -> Grass
    1217 to 50,  // Water -> Dragon

    // Grass attacking
    1303 to 50,  // Grass -> Flying
    1304 to 50,  // Grass -> Poison
    1305 to 150, // Grass -> Ground
    1306 to 150, // Grass -> Rock
    1307 to 50,  // Grass -> Bug
    1309 to 50,  // Grass -> Steel
    1311 to 50,  // Grass -> Fire
    1312 to 150, // Grass -> Water
    1313 to 50,  // Grass -> Grass
    1317 to 50,  // Grass -> Dragon

    // Electric attacking
    1403 to 150, // Electric -> Flying
    1405 to 25,  // Electric -> Ground
    1412 to 150, // Electric -> Water
    1413 to 50,  // Electric -> Grass
    1414 to 50,  // Electric -> Electric
    1417 to 50,  // Electric -> Dragon

    // Psychic attacking
    1502 to 150, // Psychic -> Fighting
    1504 to 150, // Psychic -> Poison
    1509 to 50,  // Psychic -> Steel
    1515 to 50,  // Psychic -> Psychic
    1518 to 25,  // Psychic -> Dark

    // Ice attacking
    1603 to 150, // Ice -> Flying
    1605 to 150, // Ice -> Ground
    1609 to 50,  // Ice -> Steel
    1611 to 50,  // Ice -> Fire
    1612 to 50,  // Ice -> Water
    1613 to 150, // Ice -> Grass
    1616 to 50,  // Ice -> Ice
    1617 to 150, // Ice -> Dragon

    // Dragon attacking
    1709 to 50,  // Dragon -> Steel
    1717 to 150, // Dragon -> Dragon
    1719 to 25,  // Dragon -> Fairy

    // Dark attacking
    1802 to 50,  // Dark -> Fighting
    1808 to 150, // Dark -> Ghost
    1815 to 150, // Dark -> Psychic
    1818 to 50,  // Dark -> Dark
    1819 to 50,  // Dark -> Fairy

    // Fairy attacking
    1902 to 150, // Fairy -> Fighting
    1904 to 50,  // Fairy -> Poison
    1909 to 50,  // Fairy -> Steel
    1911 to 50,  // Fairy -> Fire
    1917 to 150, // Fairy -> Dragon
    1918 to 150, // Fairy -> Dark
)
