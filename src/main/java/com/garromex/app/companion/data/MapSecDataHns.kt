/*
 * Holds fixed data for a single region map, with no functions of its own: a one-entry image name
 * array, a table from integer section ids to MapSecInfo records, and a one-element list of
 * RegionLayout. Other code reads these top-level values by name; nothing here links them except
 * that they share integer section ids. All three are read-only vals, and Kotlin initializes them
 * once when the file's facade class is first loaded. The hex text is turned into bytes at that
 * point, not on each read, and the resulting list is shared by every caller. Editing one value can
 * leave the others inconsistent, because nothing here checks them against each other.
 */
package com.garromex.app.companion.data

/**
 * Region map data for the HNS map: image names, map section positions and block layout.
 */
val regionMapImagesHns = arrayOf("hns")

/**
 * Keys run from 2 to 124 but skip 1, 5, 19, 58 and 108, so Map.get with one of those ids, or with
 * any id outside the range, returns null, and callers must handle that case. Names are not unique:
 * "Ula'ula Cave" appears under both 17 and 18 with different numbers, so the table cannot be
 * looked up by name. The numeric arguments are not unique either: 40 (Route 10) and 62 (Power
 * Plant) both carry 0, 28, 5, 1, 1, and 109 and 110 both carry 0, 15, 8, 1, 1, so the table cannot
 * be reversed by those values. The first argument is 0 in every entry. mapOf keeps insertion order
 * when iterated. If a pair repeats an existing key, the later pair silently replaces the earlier
 * one, so a new id must be checked against this list before it is added.
 */
val mapSecDataHns: Map<Int, MapSecInfo> = mapOf(
    2 to MapSecInfo("Battle Frontier", 0, 13, 16, 1, 1),
    3 to MapSecInfo("Birth Island", 0, 10, 16, 1, 1),
    4 to MapSecInfo("Faraway Island", 0, 10, 16, 1, 1),
    6 to MapSecInfo("Safari Zone", 0, 1, 8, 1, 1),
    7 to MapSecInfo("Southern Island", 0, 10, 16, 1, 1),
    8 to MapSecInfo("Trainer Hill", 0, 3, 7, 1, 1),
    9 to MapSecInfo("Melemele Isle", 0, 27, 15, 1, 1),
    10 to MapSecInfo("Akala Isle", 0, 28, 14, 1, 1),
    11 to MapSecInfo("Ula'ula Isle", 0, 28, 15, 1, 1),
    12 to MapSecInfo("Poni Isle", 0, 26, 15, 1, 1),
    13 to MapSecInfo("Alola Sea", 0, 26, 14, 1, 1),
    14 to MapSecInfo("Akala Cave", 0, 28, 16, 1, 1),
    15 to MapSecInfo("Akala Forest", 0, 28, 13, 1, 1),
    16 to MapSecInfo("Poni Cave", 0, 26, 16, 1, 1),
    17 to MapSecInfo("Ula'ula Cave", 0, 27, 16, 1, 1),
    18 to MapSecInfo("Ula'ula Cave", 0, 27, 14, 1, 1),
    20 to MapSecInfo("Pallet Town", 0, 20, 13, 1, 1),
    21 to MapSecInfo("Viridian City", 0, 20, 9, 1, 1),
    22 to MapSecInfo("Pewter City", 0, 20, 4, 1, 1),
    23 to MapSecInfo("Cerulean City", 0, 25, 4, 1, 1),
    24 to MapSecInfo("Lavender Town", 0, 28, 7, 1, 1),
    25 to MapSecInfo("Vermilion City", 0, 25, 9, 1, 1),
    26 to MapSecInfo("Celadon City", 0, 23, 7, 1, 1),
    27 to MapSecInfo("Fuchsia City", 0, 25, 13, 1, 1),
    28 to MapSecInfo("Cinnabar Island", 0, 20, 15, 1, 1),
    29 to MapSecInfo("Indigo Plateau", 0, 17, 4, 1, 2),
    30 to MapSecInfo("Saffron City", 0, 25, 7, 1, 1),
    31 to MapSecInfo("Route 1", 0, 20, 10, 1, 3),
    32 to MapSecInfo("Route 2", 0, 20, 5, 1, 4),
    33 to MapSecInfo("Route 3", 0, 21, 4, 2, 1),
    34 to MapSecInfo("Route 4", 0, 22, 4, 1, 1),
    35 to MapSecInfo("Route 5", 0, 25, 5, 1, 2),
    36 to MapSecInfo("Route 6", 0, 25, 8, 1, 1),
    37 to MapSecInfo("Route 7", 0, 24, 7, 1, 1),
    38 to MapSecInfo("Route 8", 0, 26, 7, 2, 1),
    39 to MapSecInfo("Route 9", 0, 26, 4, 3, 1),
    40 to MapSecInfo("Route 10", 0, 28, 5, 1, 1),
    41 to MapSecInfo("Route 11", 0, 26, 9, 2, 1),
    42 to MapSecInfo("Route 12", 0, 28, 8, 1, 4),
    43 to MapSecInfo("Route 13", 0, 27, 12, 2, 1),
    44 to MapSecInfo("Route 14", 0, 27, 13, 1, 1),
    45 to MapSecInfo("Route 15", 0, 26, 13, 1, 1),
    46 to MapSecInfo("Route 16", 0, 22, 7, 1, 1),
    47 to MapSecInfo("Route 17", 0, 22, 8, 1, 6),
    48 to MapSecInfo("Route 18", 0, 23, 13, 2, 1),
    49 to MapSecInfo("Route 19", 0, 23, 14, 3, 2),
    50 to MapSecInfo("Route 20", 0, 21, 15, 2, 1),
    51 to MapSecInfo("Route 21", 0, 20, 14, 1, 1),
    52 to MapSecInfo("Route 22", 0, 18, 9, 2, 1),
    53 to MapSecInfo("Route 24", 0, 25, 2, 1, 2),
    54 to MapSecInfo("Route 25", 0, 26, 2, 1, 1),
    55 to MapSecInfo("Viridian Forest", 0, 20, 6, 1, 2),
    56 to MapSecInfo("Mt. Moon", 0, 23, 4, 1, 1),
    57 to MapSecInfo("Diglett's Cave", 0, 21, 5, 6, 4),
    59 to MapSecInfo("Rock Tunnel", 0, 28, 5, 1, 1),
    60 to MapSecInfo("Seafoam Islands", 0, 23, 15, 1, 1),
    61 to MapSecInfo("Cerulean Cave", 0, 24, 3, 1, 1),
    62 to MapSecInfo("Power Plant", 0, 28, 5, 1, 1),
    63 to MapSecInfo("New Bark Town", 0, 14, 13, 1, 1),
    64 to MapSecInfo("Cherrygrove City", 0, 10, 13, 1, 1),
    65 to MapSecInfo("Violet City", 0, 8, 7, 1, 1),
    66 to MapSecInfo("Azalea Town", 0, 7, 14, 1, 1),
    67 to MapSecInfo("Goldenrod City", 0, 6, 9, 1, 2),
    68 to MapSecInfo("Ecruteak City", 0, 7, 5, 1, 1),
    69 to MapSecInfo("Olivine City", 0, 4, 8, 1, 1),
    70 to MapSecInfo("Cianwood City", 0, 2, 11, 1, 1),
    71 to MapSecInfo("Mahogany Town", 0, 10, 5, 1, 1),
    72 to MapSecInfo("Blackthorn City", 0, 13, 5, 1, 1),
    73 to MapSecInfo("Route 26", 0, 17, 10, 1, 4),
    74 to MapSecInfo("Route 27", 0, 15, 13, 3, 1),
    75 to MapSecInfo("Route 28", 0, 16, 9, 1, 1),
    76 to MapSecInfo("Route 29", 0, 11, 13, 3, 1),
    77 to MapSecInfo("Route 30", 0, 10, 8, 1, 5),
    78 to MapSecInfo("Route 31", 0, 9, 7, 2, 1),
    79 to MapSecInfo("Route 32", 0, 8, 8, 1, 5),
    80 to MapSecInfo("Route 33", 0, 8, 14, 1, 1),
    81 to MapSecInfo("Route 34", 0, 6, 11, 1, 2),
    82 to MapSecInfo("Route 35", 0, 6, 8, 1, 1),
    83 to MapSecInfo("Route 36", 0, 7, 7, 1, 1),
    84 to MapSecInfo("Route 37", 0, 7, 6, 1, 1),
    85 to MapSecInfo("Route 38", 0, 5, 5, 2, 1),
    86 to MapSecInfo("Route 39", 0, 4, 5, 1, 3),
    87 to MapSecInfo("Route 40", 0, 3, 8, 1, 3),
    88 to MapSecInfo("Route 41", 0, 3, 11, 1, 1),
    89 to MapSecInfo("Route 42", 0, 8, 5, 2, 1),
    90 to MapSecInfo("Route 43", 0, 10, 4, 1, 1),
    91 to MapSecInfo("Route 44", 0, 11, 5, 2, 1),
    92 to MapSecInfo("Route 45", 0, 13, 6, 1, 5),
    93 to MapSecInfo("Route 46", 0, 12, 10, 1, 3),
    94 to MapSecInfo("Route 47", 0, 1, 11, 1, 1),
    95 to MapSecInfo("Route 48", 0, 1, 10, 1, 1),
    96 to MapSecInfo("Burned Tower", 0, 7, 5, 1, 1),
    97 to MapSecInfo("Cliff Cave", 0, 1, 11, 1, 1),
    98 to MapSecInfo("Dark Cave", 0, 11, 7, 1, 1),
    99 to MapSecInfo("Dragon's Den", 0, 13, 4, 1, 1),
    100 to MapSecInfo("Embedded Tower", 0, 2, 12, 1, 1),
    101 to MapSecInfo("Ice Path", 0, 12, 4, 2, 1),
    102 to MapSecInfo("Ilex Forest", 0, 6, 13, 1, 2),
    103 to MapSecInfo("Lake Of Rage", 0, 10, 3, 1, 1),
    104 to MapSecInfo("Mt Mortar", 0, 11, 5, 1, 1),
    105 to MapSecInfo("Rocket Hideout", 0, 10, 5, 1, 1),
    106 to MapSecInfo("Victory Road", 0, 17, 6, 1, 4),
    107 to MapSecInfo("Mt. Silver", 0, 15, 9, 1, 1),
    109 to MapSecInfo("Snowswept Cavern", 0, 15, 8, 1, 1),
    110 to MapSecInfo("Route 49", 0, 15, 8, 1, 1),
    111 to MapSecInfo("Route 50", 0, 15, 6, 1, 1),
    112 to MapSecInfo("New Sinjoh", 0, 15, 7, 1, 1),
    113 to MapSecInfo("Sinjoh Ruins", 0, 15, 5, 1, 1),
    114 to MapSecInfo("National Park", 0, 6, 7, 1, 1),
    115 to MapSecInfo("Lighthouse", 0, 4, 8, 1, 1),
    116 to MapSecInfo("Ruins Of Alph", 0, 7, 8, 1, 1),
    117 to MapSecInfo("Safari Zone Gate", 0, 1, 9, 1, 1),
    118 to MapSecInfo("Slowpoke Well", 0, 7, 14, 1, 1),
    119 to MapSecInfo("Sprout Tower", 0, 8, 7, 1, 1),
    120 to MapSecInfo("S.S. Aqua", 0, 10, 16, 10, 1),
    121 to MapSecInfo("Tin Tower", 0, 7, 4, 1, 1),
    122 to MapSecInfo("Tohjo Falls", 0, 15, 12, 1, 1),
    123 to MapSecInfo("Union Cave", 0, 8, 13, 1, 2),
    124 to MapSecInfo("Whirl Islands", 0, 3, 11, 1, 1),
)

/**
 * The list holds exactly one RegionLayout, so index 0 is the only valid position; any index lookup
 * that assumes more layouts would go out of bounds. The fifth argument, 125, is one greater than
 * the largest key in mapSecDataHns (124), so adding a section id above 124 changes that
 * relationship. The byte block is written as a single hex string and passed through hexBytes once,
 * when this property is initialized. Changing the string therefore changes the bytes seen by every
 * reader of this list, and no per-read conversion happens.
 */
val regionLayoutsHns: List<RegionLayout> = listOf(
    RegionLayout(
        1, 2, 28, 15,
        125,
        listOf(hexBytes("7d7d7d7d7d7d7d7d7d7d7d7d7d7d7d7d7d7d7d7d7d7d7d7d35367d7d7d7d7d7d7d7d7d7d7d677d7d7d7d7d7d7d7d7d7d7d7d7d3d357d7d7d7d7d7d7d7d7d797d685a7d65657d7d7d1d7d7d1621223822172727277d7d7d565555445959475b5b487d717d1d7d7d20397d7d7d237d7d287d7d7d567d7d547d7d7d7d7d5c7d6f7d6a7d7d377d7d7d7d237d7d3b7d7d08567d7253414e4e62625c7d707d6a7d7d377d2e1a251e262618067d57457352744f7d4d7d625c7d6d7d6a7d7d207d2f7d7d24397d2a757d577d7d437d4f7d4d7d625c7d6b4b6a3434157d2f7d7d1929292a5f7d577d7d437d4f7d4d7d5d5c7d7d7d497d7d1f7d2f7d7d7d7d7d2a5e46587d7d517d4f7d4d7d5d7d7d7d7d497d7d1f7d2f7d7d7d7d7d2a647c7d7d7d517d7b7d4d7d5d7d7d7d7d497d7d1f7d2f7d7d7d7d2c2b7d7d7d7d7d667d7b7d404c4c4c3f4a4a497d7d147d2f30301b2d2d0f7d7d7d7d7d6642507d7d7d7d7d7d7d7d7d7d7d337d7d7d7d310d120a7d7d7d7d7d7d7d7d7d7d7d7d7d7d7d7d7d7d7d1c32323c31310c090b7d7d7d7d7d7d7d7d7d7d7d7d027d7d7d7d7d7d7d7d7d7d7d7d10110e"))
    ),
)
