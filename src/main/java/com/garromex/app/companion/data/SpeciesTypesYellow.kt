/*
 * Holds a fixed lookup table that pairs each species number from 1 through 151 with a SpeciesTypes
 * value built from two integers, and hands it out through a single getter. The table is a private
 * top-level map built once with mapOf, so every caller of the getter reads the same entries and
 * nothing here changes them afterwards. The keys run from 1 to 151 with no gaps, and several
 * species share the same pair: 1, 2 and 3 all map to SpeciesTypes(22,3). No call order is needed,
 * since the map is ready when first read.
 */
package com.garromex.app.companion.data

// Gen 1 Yellow type pairs, keyed by species number.

private val speciesTypeDataYellow: Map<Int, SpeciesTypes> = mapOf(
    1 to SpeciesTypes(22,3), 2 to SpeciesTypes(22,3), 3 to SpeciesTypes(22,3),
    4 to SpeciesTypes(20,20), 5 to SpeciesTypes(20,20), 6 to SpeciesTypes(20,2),
    7 to SpeciesTypes(21,21), 8 to SpeciesTypes(21,21), 9 to SpeciesTypes(21,21),
    10 to SpeciesTypes(7,7), 11 to SpeciesTypes(7,7), 12 to SpeciesTypes(7,2),
    13 to SpeciesTypes(7,3), 14 to SpeciesTypes(7,3), 15 to SpeciesTypes(7,3),
    16 to SpeciesTypes(0,2), 17 to SpeciesTypes(0,2), 18 to SpeciesTypes(0,2),
    19 to SpeciesTypes(0,0), 20 to SpeciesTypes(0,0),
    21 to SpeciesTypes(0,2), 22 to SpeciesTypes(0,2),
    23 to SpeciesTypes(3,3), 24 to SpeciesTypes(3,3),
    25 to SpeciesTypes(23,23), 26 to SpeciesTypes(23,23),
    27 to SpeciesTypes(4,4), 28 to SpeciesTypes(4,4),
    29 to SpeciesTypes(3,3), 30 to SpeciesTypes(3,3), 31 to SpeciesTypes(3,4),
    32 to SpeciesTypes(3,3), 33 to SpeciesTypes(3,3), 34 to SpeciesTypes(3,4),
    35 to SpeciesTypes(0,0), 36 to SpeciesTypes(0,0),
    37 to SpeciesTypes(20,20), 38 to SpeciesTypes(20,20),
    39 to SpeciesTypes(0,0), 40 to SpeciesTypes(0,0),
    41 to SpeciesTypes(3,2), 42 to SpeciesTypes(3,2),
    43 to SpeciesTypes(22,3), 44 to SpeciesTypes(22,3), 45 to SpeciesTypes(22,3),
    46 to SpeciesTypes(7,22), 47 to SpeciesTypes(7,22),
    48 to SpeciesTypes(7,3), 49 to SpeciesTypes(7,3),
    50 to SpeciesTypes(4,4), 51 to SpeciesTypes(4,4),
    52 to SpeciesTypes(0,0), 53 to SpeciesTypes(0,0),
    54 to SpeciesTypes(21,21), 55 to SpeciesTypes(21,21),
    56 to SpeciesTypes(1,1), 57 to SpeciesTypes(1,1),
    58 to SpeciesTypes(20,20), 59 to SpeciesTypes(20,20),
    60 to SpeciesTypes(21,21), 61 to SpeciesTypes(21,21), 62 to SpeciesTypes(21,1),
    63 to SpeciesTypes(24,24), 64 to SpeciesTypes(24,24), 65 to SpeciesTypes(24,24),
    66 to SpeciesTypes(1,1), 67 to SpeciesTypes(1,1), 68 to SpeciesTypes(1,1),
    69 to SpeciesTypes(22,3), 70 to SpeciesTypes(22,3), 71 to SpeciesTypes(22,3),
    72 to SpeciesTypes(21,3), 73 to SpeciesTypes(21,3),
    74 to SpeciesTypes(5,4), 75 to SpeciesTypes(5,4), 76 to SpeciesTypes(5,4),
    77 to SpeciesTypes(20,20), 78 to SpeciesTypes(20,20),
    79 to SpeciesTypes(21,24), 80 to SpeciesTypes(21,24),
    81 to SpeciesTypes(23,23), 82 to SpeciesTypes(23,23),
    83 to SpeciesTypes(0,2), 84 to SpeciesTypes(0,2), 85 to SpeciesTypes(0,2),
    86 to SpeciesTypes(21,21), 87 to SpeciesTypes(21,25),
    88 to SpeciesTypes(3,3), 89 to SpeciesTypes(3,3),
    90 to SpeciesTypes(21,21), 91 to SpeciesTypes(21,25),
    92 to SpeciesTypes(8,3), 93 to SpeciesTypes(8,3), 94 to SpeciesTypes(8,3),
    95 to SpeciesTypes(5,4),
    96 to SpeciesTypes(24,24), 97 to SpeciesTypes(24,24),
    98 to SpeciesTypes(21,21), 99 to SpeciesTypes(21,21),
    100 to SpeciesTypes(23,23), 101 to SpeciesTypes(23,23),
    102 to SpeciesTypes(22,24), 103 to SpeciesTypes(22,24),
    104 to SpeciesTypes(4,4), 105 to SpeciesTypes(4,4),
    106 to SpeciesTypes(1,1), 107 to SpeciesTypes(1,1),
    108 to SpeciesTypes(0,0),
    109 to SpeciesTypes(3,3), 110 to SpeciesTypes(3,3),
    111 to SpeciesTypes(4,5), 112 to SpeciesTypes(4,5),
    113 to SpeciesTypes(0,0),
    114 to SpeciesTypes(22,22), 115 to SpeciesTypes(0,0),
    116 to SpeciesTypes(21,21), 117 to SpeciesTypes(21,21),
    118 to SpeciesTypes(21,21), 119 to SpeciesTypes(21,21),
    120 to SpeciesTypes(21,21), 121 to SpeciesTypes(21,24),
    122 to SpeciesTypes(24,24),
    123 to SpeciesTypes(7,2),
    124 to SpeciesTypes(25,24), 125 to SpeciesTypes(23,23),
    126 to SpeciesTypes(20,20),
    127 to SpeciesTypes(7,7),
    128 to SpeciesTypes(0,0),
    129 to SpeciesTypes(21,21), 130 to SpeciesTypes(21,2),
    131 to SpeciesTypes(21,25), 132 to SpeciesTypes(0,0),
    133 to SpeciesTypes(0,0),
    134 to SpeciesTypes(21,21), 135 to SpeciesTypes(23,23), 136 to SpeciesTypes(20,20),
    137 to SpeciesTypes(0,0),
    138 to SpeciesTypes(5,21), 139 to SpeciesTypes(5,21),
    140 to SpeciesTypes(5,21), 141 to SpeciesTypes(5,21),
    142 to SpeciesTypes(5,2),
    143 to SpeciesTypes(0,0),
    144 to SpeciesTypes(25,2), 145 to SpeciesTypes(23,2), 146 to SpeciesTypes(20,2),
    147 to SpeciesTypes(26,26), 148 to SpeciesTypes(26,26), 149 to SpeciesTypes(26,2),
    150 to SpeciesTypes(24,24), 151 to SpeciesTypes(24,24)
)

/**
 * Returns the private map itself rather than a copy, typed as the read-only Map interface, so
 * callers get no mutating methods through it and every call yields the same entries. Map.get gives
 * null for any key outside 1..151, so a caller passing 0 or 152 must handle the missing entry,
 * while getValue would throw NoSuchElementException for those keys. Iteration follows insertion
 * order, because mapOf with several pairs keeps it, so entries come back from 1 up to 151.
 */
fun getSpeciesTypeDataYellow(): Map<Int, SpeciesTypes> = speciesTypeDataYellow
