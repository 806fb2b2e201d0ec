/*
 * Holds one type chart as two read-only top-level maps: numeric type ids to display names, and
 * percent damage multipliers for attacker and defender pairs. Each pair key is built from two ids
 * in the name map.
 */
package com.garromex.app.companion.data

/**
 * Ids start at 0 and skip 9, and 19 is Relic. Every id stays below 100, which the pair keys below
 * rely on to keep attacker and defender apart.
 */
val typeNamesPisces = mapOf(
    0 to "Normal", 1 to "Fighting", 2 to "Flying", 3 to "Poison",
    4 to "Ground", 5 to "Rock", 6 to "Bug", 7 to "Ghost", 8 to "Steel",
    10 to "Fire", 11 to "Water", 12 to "Grass", 13 to "Electric",
    14 to "Psychic", 15 to "Ice", 16 to "Dragon", 17 to "Dark",
    18 to "Fairy", 19 to "Relic"
)

/**
 * Each key is attacker id * 100 + defender id, and each value is a percent: 200 doubles, 50 halves
 * and 0 means no effect. No entry holds 100. For example, 1005 is Fire (10) on Rock (5), giving
 * 50. Normal is 0, so its keys are bare defender ids: 7 is Normal on Ghost, giving 0.
 */
val typeEffectivenessPisces = mapOf(
    5 to 50, 7 to 0, 8 to 50,
    100 to 200, 102 to 50, 103 to 50, 105 to 200, 106 to 50,
    107 to 0, 108 to 200, 114 to 50, 115 to 200, 117 to 200,
    118 to 50, 201 to 200, 205 to 50, 206 to 200, 208 to 50,
    212 to 200, 213 to 50, 303 to 50, 304 to 50, 305 to 50,
    307 to 50, 308 to 0, 312 to 200, 318 to 200, 402 to 0,
    403 to 200, 405 to 200, 406 to 50, 408 to 200, 410 to 200,
    412 to 50, 413 to 200, 501 to 50, 502 to 200, 504 to 50,
    506 to 200, 508 to 50, 510 to 200, 515 to 200, 601 to 50,
    602 to 50, 603 to 50, 607 to 50, 608 to 50, 610 to 50,
    612 to 200, 614 to 200, 617 to 200, 700 to 0, 707 to 200,
    714 to 200, 717 to 50, 719 to 50, 805 to 200, 808 to 50,
    810 to 50, 811 to 50, 813 to 50, 815 to 200, 818 to 200,
    1005 to 50, 1006 to 200, 1008 to 200, 1010 to 50, 1011 to 50,
    1012 to 200, 1015 to 200, 1016 to 50, 1019 to 50, 1104 to 200,
    1105 to 200, 1110 to 200, 1111 to 50, 1112 to 50, 1115 to 50,
    1116 to 50, 1119 to 50, 1203 to 50, 1204 to 200, 1205 to 200,
    1206 to 50, 1210 to 50, 1211 to 200, 1212 to 50, 1216 to 50,
    1219 to 200, 1302 to 200, 1304 to 0, 1311 to 200, 1312 to 50,
    1313 to 50, 1316 to 50, 1401 to 200, 1403 to 200, 1414 to 50,
    1417 to 0, 1419 to 200, 1502 to 200, 1504 to 200, 1510 to 50,
    1511 to 50, 1512 to 200, 1515 to 50, 1516 to 200, 1608 to 50,
    1616 to 200, 1618 to 50, 1701 to 50, 1707 to 200, 1714 to 200,
    1717 to 50, 1718 to 50, 1801 to 200, 1803 to 50, 1808 to 50,
    1810 to 50, 1816 to 200, 1817 to 200, 1907 to 50, 1912 to 50,
    1916 to 200, 1918 to 200
)
