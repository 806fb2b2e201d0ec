/*
 * Builds the Team Rocket v3 type chart as two top-level read-only maps: type ID to display name,
 * and packed attacker/defender key to percent multiplier. These are separate literals from the
 * SoulGold maps, so an edit to one chart does not carry over to the other. ID 10 is skipped in the
 * names and in every key.
 */
package com.garromex.app.companion.data

// ── Team Rocket v3: same entries as the SoulGold chart ───────────────────────
// Key: attackerType * 100 + defenderType
// Value: damage multiplier in percent (200 = double, 50 = half, 0 = none)

val typeNamesTeamRocketV3 = mapOf(
    1 to "Normal", 2 to "Fighting", 3 to "Flying", 4 to "Poison",
    5 to "Ground", 6 to "Rock", 7 to "Bug", 8 to "Ghost",
    9 to "Steel", 11 to "Fire", 12 to "Water", 13 to "Grass",
    14 to "Electric", 15 to "Psychic", 16 to "Ice", 17 to "Dragon",
    18 to "Dark", 19 to "Fairy"
)

/**
 * Single-digit defender IDs still occupy the last two digits. For example, Electric (14) against
 * Ground (5) gives 14 * 100 + 5 = 1405, which holds 0. A missing pair makes get return null
 * instead of a multiplier. Keys stay unique only while IDs are below 100, and mapOf keeps the
 * later value for a duplicated key without raising an error.
 */
val typeEffectivenessTeamRocketV3 = mapOf(
    // Normal
    106 to 50, 108 to 0, 109 to 50,

    // Fighting
    201 to 200, 203 to 50, 204 to 50, 206 to 200, 207 to 50, 208 to 0, 209 to 200,
    215 to 50, 216 to 200, 218 to 200, 219 to 50,

    // Flying
    302 to 200, 306 to 50, 307 to 200, 309 to 50,
    313 to 200, 314 to 50,

    // Poison
    404 to 50, 405 to 50, 406 to 50, 408 to 50, 409 to 0, 413 to 200, 419 to 200,

    // Ground
    503 to 0, 504 to 200, 506 to 200, 507 to 50, 509 to 200, 511 to 200, 513 to 50, 514 to 200,

    // Rock
    602 to 50, 603 to 200, 605 to 50, 607 to 200, 609 to 50,
    611 to 200, 616 to 200,

    // Bug
    702 to 50, 703 to 50, 704 to 50, 708 to 50, 709 to 50, 711 to 50,
    713 to 200, 715 to 200, 718 to 200, 719 to 50,

    // Ghost
    801 to 0, 808 to 200, 815 to 200, 818 to 50,

    // Steel
    906 to 200, 909 to 50, 911 to 50, 912 to 50, 914 to 50, 916 to 200, 919 to 200,

    // Fire
    1106 to 50, 1107 to 200, 1109 to 200, 1111 to 50, 1112 to 50,
    1113 to 200, 1116 to 200, 1117 to 50,

    // Water
    1205 to 200, 1206 to 200, 1211 to 200, 1212 to 50, 1213 to 50, 1217 to 50,

    // Grass
    1303 to 50, 1304 to 50, 1305 to 200, 1306 to 200, 1307 to 50,
    1309 to 50, 1311 to 50, 1312 to 200, 1313 to 50, 1317 to 50,

    // Electric
    1403 to 200, 1405 to 0, 1412 to 200, 1413 to 50, 1414 to 50, 1417 to 50,

    // Psychic
    1502 to 200, 1504 to 200, 1509 to 50, 1515 to 50, 1518 to 0,

    // Ice
    1603 to 200, 1605 to 200, 1609 to 50, 1611 to 50, 1612 to 50,
    1613 to 200, 1616 to 50, 1617 to 200,

    // Dragon
    1709 to 50, 1717 to 200, 1719 to 0,

    // Dark
    1802 to 50, 1808 to 200, 1815 to 200, 1818 to 50, 1819 to 50,

    // Fairy
    1902 to 200, 1904 to 50, 1909 to 50, 1911 to 50, 1917 to 200, 1918 to 200
)
