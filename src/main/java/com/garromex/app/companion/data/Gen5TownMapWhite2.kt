/*
 * Holds White2 town-map data as three top-level tables: a packed table of integer zone values, a
 * list of Gen5TownMapPlace records and a list of FlySpot records. The zone table is kept as one
 * comma-separated string and becomes an IntArray only the first time townMapZonesWhite2 is read.
 * The two lists are built eagerly when the top-level declarations initialise. The place and
 * fly-spot lists share values entry by entry, so they must be edited together.
 */
package com.garromex.app.companion.data

/**
 * Entries must be plain decimal integers, optionally negative, separated by single commas with no
 * spaces or trailing comma. The parser below converts each token with toInt, so a blank or
 * malformed token throws NumberFormatException on first access. Order is preserved, so an entry's
 * position in the string equals its index in the resulting array.
 */
private const val TOWN_MAP_ZONES_WHITE2 =
    "-1,-1,-1,-1,-1,-1,2,2,2,2,2,2,2,2,2,2,3,3,3,3,3,3,3,3,3,3,3,38,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,39,4,4,4,4,4,4,4,4,4,4,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,39,40,50,5,5,5,6,6,6,6,6,6,6,6,6,6,6,7,7,7,7,7,7,8,8,8,8,8,8,8,9,9,9,9,9,9,9,9,9,9,9,44,-1,45,9,9,10,10,10,10,10,10,10,10,10,10,10,15,15,15,-1,-1,18,18,19,19,19,20,20,20,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,22,22,22,23,23,23,23,24,24,24,24,24,24,24,25,25,25,25,25,25,25,25,25,75,75,75,75,75,75,75,75,75,75,75,75,75,75,75,-1,26,26,26,26,26,27,27,27,28,28,34,83,83,83,83,83,83,83,83,53,53,53,53,54,55,56,56,56,56,56,56,56,56,57,81,81,81,81,81,81,81,81,81,81,81,81,81,81,81,16,16,16,16,16,16,16,16,16,16,5,6,7,8,9,-1,14,-1,23,24,25,26,54,55,57,40,41,42,43,44,45,46,47,48,49,50,11,12,36,36,37,37,38,38,38,29,29,39,39,39,40,40,41,41,30,30,30,41,42,31,31,31,31,31,42,42,43,32,43,44,44,44,44,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,45,45,45,46,46,47,47,47,47,48,48,33,33,49,49,49,17,49,50,50,35,35,52,52,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,11,11,11,11,11,11,12,12,12,12,12,12,13,13,13,13,-1,51,14,14,14,58,58,58,58,58,58,58,58,58,58,65,65,59,59,59,59,59,70,70,66,66,60,60,60,60,60,60,60,60,71,71,61,61,61,72,73,67,80,62,62,62,62,62,62,62,62,62,68,74,74,74,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,4,58,64,64,-1,-1,4,69,69,69,69,69,4,4,60,76,76,76,78,78,78,24,73,73,73,73,73,77,77,79,-1,39,39,39,39,39,39,39,39,39,39,39,39,72,72,72,72,72,72,72,72,72,72,72,72,6,6,6,6,6,6,6,6,39,82,82,82,82,82,82,82,82,82,82,82,82,82,78,63,63,63,73,73,73,73,75,63,82,82,82,82,82,82,82,82,82,-1,5,63,75,75,75,75,75,75,75,75,75,75,2,3,12,59,9,75,6,26,56,5,23,61,78,78,78,78,78,59"

/**
 * lazy uses its default synchronized mode, so the string is parsed at most once even when several
 * threads read at the same time. Every later read returns the same IntArray instance, which all
 * callers share.
 */
val townMapZonesWhite2: IntArray by lazy {
    // For example, the prefix "-1,-1,2" splits into ["-1","-1","2"], maps to the List<Int> [-1,
    // -1, 2], and toIntArray then copies it into a primitive array. If parsing throws, lazy caches
    // nothing and the next read tries again.
    TOWN_MAP_ZONES_WHITE2.split(',').map { it.toInt() }.toIntArray()
}

/**
 * Only entries whose fifth value is 4 or 5 pass a seventh argument; the rest rely on the
 * constructor's default for that parameter. Entries whose fifth value is 1, 2 or 4 carry -1 as the
 * sixth value. For every other entry, the first and sixth values reappear as the first and last
 * values of a FlySpot in flySpotsWhite2, in the same relative order. Two entries write the seventh
 * argument as a hexadecimal literal where others use decimal; both forms are ordinary Int values.
 */
val townMapPlacesWhite2: List<Gen5TownMapPlace> = listOf(
    Gen5TownMapPlace(389,  4,   232, 158, 0,  2472),
    Gen5TownMapPlace(397,  5,   232, 138, 0,  2473),
    Gen5TownMapPlace(6,    6,   228, 118, 0,  2474),
    Gen5TownMapPlace(16,   7,   203, 118, 0,  2475),
    Gen5TownMapPlace(28,   8,   132, 130, 0,  2476),
    Gen5TownMapPlace(62,   9,   132, 91,  0,  2477),
    Gen5TownMapPlace(96,   10,  74,  91,  0,  2478),
    Gen5TownMapPlace(107,  11,  40,  67,  0,  2479),
    Gen5TownMapPlace(113,  12,  74,  43,  0,  2480),
    Gen5TownMapPlace(120,  13,  132, 43,  0,  2481),
    Gen5TownMapPlace(136,  44,  170, 15,  0,  2483),
    Gen5TownMapPlace(406,  41,  190, 43,  0,  2482),
    Gen5TownMapPlace(412,  42,  224, 67,  0,  2485),
    Gen5TownMapPlace(418,  43,  7,   30,  2,   -1),
    Gen5TownMapPlace(424,  51,  190, 91,  0,  2484),
    Gen5TownMapPlace(147,  52,  99,  157, 5,  2486, 0xF001),
    Gen5TownMapPlace(279,  69,  132, 67,  2,   -1),
    Gen5TownMapPlace(381,  60,  177, 84,  2,   -1),
    Gen5TownMapPlace(152,  32,  239, 118, 2,   -1),
    Gen5TownMapPlace(154,  33,  194, 125, 2,   -1),
    Gen5TownMapPlace(157,  34,  124, 104, 1,   -1),
    Gen5TownMapPlace(160,  35,  115, 104, 2,   -1),
    Gen5TownMapPlace(191,  36,  77,  103, 3,  2471),
    Gen5TownMapPlace(194,  37,  42,  80,  2,   -1),
    Gen5TownMapPlace(198,  38,  72,  55,  2,   -1),
    Gen5TownMapPlace(205,  39,  66,  31,  2,   -1),
    Gen5TownMapPlace(230,  61,  208, 36,  2,   -1),
    Gen5TownMapPlace(235,  62,  74,  145, 2,   -1),
    Gen5TownMapPlace(238,  63,  214, 151, 2,   -1),
    Gen5TownMapPlace(324,  53,  215, 110, 2,   -1),
    Gen5TownMapPlace(333,  54,  64,  71,  2,   -1),
    Gen5TownMapPlace(338,  56,  54,  50,  2,   -1),
    Gen5TownMapPlace(346,  57,  88,  36,  2,   -1),
    Gen5TownMapPlace(376,  70,  197, 77,  2,   -1),
    Gen5TownMapPlace(240,  71,  230, 61,  1,   -1),
    Gen5TownMapPlace(385,  72,  146, 84,  2,   -1),
    Gen5TownMapPlace(317,  14,  232, 148, 1,   -1),
    Gen5TownMapPlace(319,  15,  231, 127, 1,   -1),
    Gen5TownMapPlace(321,  16,  214, 118, 1,   -1),
    Gen5TownMapPlace(326,  17,  132, 117, 1,   -1),
    Gen5TownMapPlace(329,  18,  118, 91,  1,   -1),
    Gen5TownMapPlace(331,  19,  57,  80,  1,   -1),
    Gen5TownMapPlace(337,  20,  57,  55,  1,   -1),
    Gen5TownMapPlace(345,  21,  87,  44,  1,   -1),
    Gen5TownMapPlace(348,  22,  120, 44,  1,   -1),
    Gen5TownMapPlace(365,  24,  143, 43,  1,   -1),
    Gen5TownMapPlace(368,  25,  177, 42,  1,   -1),
    Gen5TownMapPlace(370,  26,  206, 54,  1,   -1),
    Gen5TownMapPlace(374,  27,  207, 80,  1,   -1),
    Gen5TownMapPlace(378,  28,  176, 91,  1,   -1),
    Gen5TownMapPlace(383,  29,  144, 92,  1,   -1),
    Gen5TownMapPlace(423,  30,  216, 159, 1,   -1),
    Gen5TownMapPlace(387,  31,  204, 159, 1,   -1),
    Gen5TownMapPlace(249,  64,  163, 121, 1,   -1),
    Gen5TownMapPlace(253,  65,  103, 89,  1,   -1),
    Gen5TownMapPlace(254,  66,  104, 41,  1,   -1),
    Gen5TownMapPlace(255,  67,  161, 41,  1,   -1),
    Gen5TownMapPlace(263,  68,  159, 89,  1,   -1),
    Gen5TownMapPlace(427,  117, 14,  153, 0,  2488),
    Gen5TownMapPlace(439,  122, 33,  127, 0,  2491),
    Gen5TownMapPlace(448,  118, 69,  127, 0,  2489),
    Gen5TownMapPlace(458,  123, 187, 67,  0,  2492),
    Gen5TownMapPlace(465,  119, 235, 36,  0,  2490),
    Gen5TownMapPlace(566,  120, 64,  115, 3,  2469),
    Gen5TownMapPlace(490,  121, 132, 104, 3,  2470),
    Gen5TownMapPlace(437,  124, 12,  135, 1,   -1),
    Gen5TownMapPlace(446,  125, 51,  129, 1,   -1),
    Gen5TownMapPlace(463,  126, 234, 48,  1,   -1),
    Gen5TownMapPlace(474,  127, 219, 36,  1,   -1),
    Gen5TownMapPlace(495,  129, 156, 143, 2,   -1),
    Gen5TownMapPlace(444,  130, 41,  118, 2,   -1),
    Gen5TownMapPlace(456,  131, 64,  138, 2,   -1),
    Gen5TownMapPlace(461,  132, 206, 67,  2,   -1),
    Gen5TownMapPlace(462,  133, 198, 59,  2,   -1),
    Gen5TownMapPlace(475,  128, 195, 30,  1,   -1),
    Gen5TownMapPlace(573,  134, 184, 16,  3,  2530),
    Gen5TownMapPlace(503,  136, 105, 118, 2,   -1),
    Gen5TownMapPlace(515,  141, 235, 53,  2,   -1),
    Gen5TownMapPlace(506,  137, 72,  77,  2,   -1),
    Gen5TownMapPlace(517,  142, 41,  138, 2,   -1),
    Gen5TownMapPlace(464,  144, 251, 53,  1,   -1),
    Gen5TownMapPlace(264,  45,  182, 6,   4,   -1,  2463),
    Gen5TownMapPlace(552,  135, 222, 151, 4,   -1,  0xF002),
    Gen5TownMapPlace(241,  116, 242, 63,  4,   -1,  2464)
)

/**
 * Each entry pairs with exactly one townMapPlacesWhite2 entry through its first and last values.
 * For example, FlySpot(389, 782, 750, 2472) matches Gen5TownMapPlace(389, 4, 232, 158, 0, 2472).
 * Adding, removing or reordering a fly spot without the matching place entry breaks that
 * one-to-one, same-order correspondence. Kotlin allows the trailing comma after the last entry,
 * and it has no effect.
 */
val flySpotsWhite2: List<FlySpot> = listOf(
    FlySpot(389, 782, 750, 2472),
    FlySpot(397, 796, 659, 2473),
    FlySpot(6, 781, 589, 2474),
    FlySpot(16, 637, 599, 2475),
    FlySpot(28, 3, 1, 2476),
    FlySpot(62, 406, 469, 2477),
    FlySpot(96, 188, 414, 2478),
    FlySpot(107, 108, 306, 2479),
    FlySpot(113, 184, 197, 2480),
    FlySpot(120, 425, 174, 2481),
    FlySpot(136, 19, 49, 2483),
    FlySpot(406, 660, 186, 2482),
    FlySpot(412, 760, 301, 2485),
    FlySpot(424, 45, 37, 2484),
    FlySpot(147, 395, 748, 2486),
    FlySpot(191, 197, 469, 2471),
    FlySpot(427, 47, 762, 2488),
    FlySpot(439, 105, 694, 2491),
    FlySpot(448, 210, 650, 2489),
    FlySpot(458, 634, 305, 2492),
    FlySpot(465, 775, 178, 2490),
    FlySpot(566, 31, 50, 2469),
    FlySpot(490, 15, 77, 2470),
    FlySpot(573, 43, 18, 2530),
)
