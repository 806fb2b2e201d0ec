/*
 * Holds the fixed town-map tables for one game version: a packed zone table, the list of places
 * drawn on the map, and the fly spots. The only runtime work is in townMapZonesBlack2, which
 * parses the string constant into an IntArray on first read. The place list and the fly-spot list
 * are linked by matching values. Every place with a flag other than -1 has exactly one FlySpot
 * with the same zone and the same flag, and every FlySpot matches such a place. An edit to one
 * list therefore needs the same edit to the other.
 */
package com.garromex.app.companion.data

/**
 * The table is stored as one comma-separated string with no spaces, and is read only through
 * townMapZonesBlack2. Every token must parse with String.toInt, so a stray space, empty field or
 * trailing comma makes the first read throw NumberFormatException. The entries are -1 or
 * non-negative integers, and the order of the entries is significant because callers get them back
 * by index from the IntArray.
 */
private const val TOWN_MAP_ZONES_BLACK2 =
    "14,14,14,14,14,14,2,2,2,2,2,2,2,2,2,2,3,3,3,3,3,3,3,3,3,3,3,38,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,39,4,4,4,4,4,4,4,4,4,4,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,39,40,50,5,5,5,6,6,6,6,6,6,6,6,6,6,6,7,7,7,7,7,7,8,8,8,8,8,8,8,9,9,9,9,9,9,9,9,9,9,9,44,-1,45,9,9,10,10,10,10,10,10,10,10,10,10,10,15,15,15,-1,-1,18,18,19,19,19,20,20,20,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,22,22,22,23,23,23,23,24,24,24,24,24,24,24,25,25,25,25,25,25,25,25,25,75,75,75,75,75,75,75,75,75,75,75,75,75,75,75,-1,26,26,26,26,26,27,27,27,28,28,34,83,83,83,83,83,83,83,83,53,53,53,53,54,55,56,56,56,56,56,56,56,56,57,81,81,81,81,81,81,81,81,81,81,81,81,81,81,81,16,16,16,16,16,16,16,16,16,16,5,6,7,8,9,14,-1,-1,23,24,25,26,54,55,57,40,41,42,43,44,45,46,47,48,49,50,11,12,36,36,37,37,38,38,38,29,29,39,39,39,40,40,41,41,30,30,30,41,42,31,31,31,31,31,42,42,43,32,43,44,44,44,44,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,45,45,45,46,46,47,47,47,47,48,48,33,33,49,49,49,17,49,50,50,35,35,52,52,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,11,11,11,11,11,11,12,12,12,12,12,12,13,13,13,13,-1,51,-1,-1,-1,58,58,58,58,58,58,58,58,58,58,65,65,59,59,59,59,59,70,70,66,66,60,60,60,60,60,60,60,60,71,71,61,61,61,72,73,67,80,62,62,62,62,62,62,62,62,62,68,74,74,74,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,4,58,64,64,-1,-1,4,69,69,69,69,69,4,4,60,76,76,76,78,78,78,24,73,73,73,73,73,77,77,79,-1,39,39,39,39,39,39,39,39,39,39,39,39,72,72,72,72,72,72,72,72,72,72,72,72,6,6,6,6,6,6,6,6,39,82,82,82,82,82,82,82,82,82,82,82,82,82,78,63,63,63,73,73,73,73,75,63,82,82,82,82,82,82,82,82,82,-1,5,63,75,75,75,75,75,75,75,75,75,75,2,3,12,59,9,75,6,26,56,5,23,61,78,78,78,78,78,59"
/**
 * Arguments are positional in the order zone, place, x, y, kind, flag, with shownBy named and left
 * at its default of -1 unless given. The x values run from 7 to 251 and the y values from 6 to
 * 159. The kind values used are 0 to 5. Every kind-0 and kind-3 entry has a flag, and so does the
 * single kind-5 entry. The kind-1 and kind-2 entries use flag -1, and so do all three kind-4
 * entries, which set shownBy instead. The list is not sorted by zone or by place, so lookups must
 * search it rather than rely on position.
 */
val townMapPlacesBlack2 = listOf(
Gen5TownMapPlace(389, 4, 232, 158, kind = 0, flag = 2472),
Gen5TownMapPlace(397, 5, 232, 138, kind = 0, flag = 2473),
Gen5TownMapPlace(   6, 6, 228, 118, kind = 0, flag = 2474),
Gen5TownMapPlace(  16, 7, 203, 118, kind = 0, flag = 2475),
Gen5TownMapPlace(  28, 8, 132, 130, kind = 0, flag = 2476),
Gen5TownMapPlace(  62, 9, 132,  91, kind = 0, flag = 2477),
Gen5TownMapPlace(  96,10,  74,  91, kind = 0, flag = 2478),
Gen5TownMapPlace( 107,11,  40,  67, kind = 0, flag = 2479),
Gen5TownMapPlace( 113,12,  74,  43, kind = 0, flag = 2480),
Gen5TownMapPlace( 120,13, 132,  43, kind = 0, flag = 2481),
Gen5TownMapPlace( 136,44, 170,  15, kind = 0, flag = 2483),
Gen5TownMapPlace( 406,41, 190,  43, kind = 0, flag = 2482),
Gen5TownMapPlace( 412,42, 224,  67, kind = 0, flag = 2485),
Gen5TownMapPlace( 418,43,   7,  30, kind = 2, flag = -1),
Gen5TownMapPlace(   0,50, 190,  91, kind = 0, flag = 2484),
Gen5TownMapPlace( 147,52,  99, 157, kind = 5, flag = 2486, shownBy = 61441),
Gen5TownMapPlace( 279,69, 132,  67, kind = 2, flag = -1),
Gen5TownMapPlace( 381,60, 177,  84, kind = 2, flag = -1),
Gen5TownMapPlace( 152,32, 239, 118, kind = 2, flag = -1),
Gen5TownMapPlace( 154,33, 194, 125, kind = 2, flag = -1),
Gen5TownMapPlace( 157,34, 124, 104, kind = 1, flag = -1),
Gen5TownMapPlace( 160,35, 115, 104, kind = 2, flag = -1),
Gen5TownMapPlace( 191,36,  77, 103, kind = 3, flag = 2471),
Gen5TownMapPlace( 194,37,  42,  80, kind = 2, flag = -1),
Gen5TownMapPlace( 198,38,  72,  55, kind = 2, flag = -1),
Gen5TownMapPlace( 205,39,  66,  31, kind = 2, flag = -1),
Gen5TownMapPlace( 230,61, 208,  36, kind = 2, flag = -1),
Gen5TownMapPlace( 235,62,  74, 145, kind = 2, flag = -1),
Gen5TownMapPlace( 238,63, 214, 151, kind = 2, flag = -1),
Gen5TownMapPlace( 324,53, 215, 110, kind = 2, flag = -1),
Gen5TownMapPlace( 333,54,  64,  71, kind = 2, flag = -1),
Gen5TownMapPlace( 338,56,  54,  50, kind = 2, flag = -1),
Gen5TownMapPlace( 346,57,  88,  36, kind = 2, flag = -1),
Gen5TownMapPlace( 376,70, 197,  77, kind = 2, flag = -1),
Gen5TownMapPlace( 240,71, 230,  61, kind = 1, flag = -1),
Gen5TownMapPlace( 385,72, 146,  84, kind = 2, flag = -1),
Gen5TownMapPlace( 317,14, 232, 148, kind = 1, flag = -1),
Gen5TownMapPlace( 319,15, 231, 127, kind = 1, flag = -1),
Gen5TownMapPlace( 321,16, 214, 118, kind = 1, flag = -1),
Gen5TownMapPlace( 326,17, 132, 117, kind = 1, flag = -1),
Gen5TownMapPlace( 329,18, 118,  91, kind = 1, flag = -1),
Gen5TownMapPlace( 331,19,  57,  80, kind = 1, flag = -1),
Gen5TownMapPlace( 337,20,  57,  55, kind = 1, flag = -1),
Gen5TownMapPlace( 345,21,  87,  44, kind = 1, flag = -1),
Gen5TownMapPlace( 348,22, 120,  44, kind = 1, flag = -1),
Gen5TownMapPlace( 365,24, 143,  43, kind = 1, flag = -1),
Gen5TownMapPlace( 368,25, 177,  42, kind = 1, flag = -1),
Gen5TownMapPlace( 370,26, 206,  54, kind = 1, flag = -1),
Gen5TownMapPlace( 374,27, 207,  80, kind = 1, flag = -1),
Gen5TownMapPlace( 378,28, 176,  91, kind = 1, flag = -1),
Gen5TownMapPlace( 383,29, 144,  92, kind = 1, flag = -1),
Gen5TownMapPlace( 423,30, 216, 159, kind = 1, flag = -1),
Gen5TownMapPlace( 387,31, 204, 159, kind = 1, flag = -1),
Gen5TownMapPlace( 249,64, 163, 121, kind = 1, flag = -1),
Gen5TownMapPlace( 253,65, 103,  89, kind = 1, flag = -1),
Gen5TownMapPlace( 254,66, 104,  41, kind = 1, flag = -1),
Gen5TownMapPlace( 255,67, 161,  41, kind = 1, flag = -1),
Gen5TownMapPlace( 263,68, 159,  89, kind = 1, flag = -1),
Gen5TownMapPlace( 427,117,  14, 153, kind =  0, flag = 2488),
Gen5TownMapPlace( 439,122,  33, 127, kind =  0, flag = 2491),
Gen5TownMapPlace( 448,118,  69, 127, kind =  0, flag = 2489),
Gen5TownMapPlace( 458,123, 187,  67, kind =  0, flag = 2492),
Gen5TownMapPlace( 465,119, 235,  36, kind =  0, flag = 2490),
Gen5TownMapPlace( 566,120,  64, 115, kind = 3, flag = 2469),
Gen5TownMapPlace( 490,121, 132, 104, kind = 3, flag = 2470),
Gen5TownMapPlace( 437,124,  12, 135, kind = 1, flag = -1),
Gen5TownMapPlace( 446,125,  51, 129, kind = 1, flag = -1),
Gen5TownMapPlace( 463,126, 234,  48, kind = 1, flag = -1),
Gen5TownMapPlace( 474,127, 219,  36, kind = 1, flag = -1),
Gen5TownMapPlace( 495,129, 156, 143, kind = 2, flag = -1),
Gen5TownMapPlace( 444,130,  41, 118, kind = 2, flag = -1),
Gen5TownMapPlace( 456,131,  64, 138, kind = 2, flag = -1),
Gen5TownMapPlace( 461,132, 206,  67, kind = 2, flag = -1),
Gen5TownMapPlace( 462,133, 198,  59, kind = 2, flag = -1),
Gen5TownMapPlace( 475,128, 195,  30, kind = 1, flag = -1),
Gen5TownMapPlace( 573,134, 184,  16, kind = 3, flag = 2530),
Gen5TownMapPlace( 503,136, 105, 118, kind = 2, flag = -1),
Gen5TownMapPlace( 515,141, 235,  53, kind = 2, flag = -1),
Gen5TownMapPlace( 506,137,  72,  77, kind = 2, flag = -1),
Gen5TownMapPlace( 517,142,  41, 138, kind = 2, flag = -1),
Gen5TownMapPlace( 464,144, 251,  53, kind = 1, flag = -1),
Gen5TownMapPlace( 264,45, 182,   6, kind = 4, flag = -1, shownBy = 2463),
Gen5TownMapPlace( 552,135, 222, 151, kind = 4, flag = -1, shownBy = 61442),
Gen5TownMapPlace( 241,116, 242,  63, kind = 4, flag = -1, shownBy = 2464)
)
/**
 * The lazy delegate parses the string only on the first access and returns the same array on every
 * later access. With the default lazy mode, that first parse is synchronized across threads. The
 * array can still be changed by callers, and any write to it changes the value that every later
 * reader sees.
 */
val townMapZonesBlack2: IntArray by lazy { TOWN_MAP_ZONES_BLACK2.split(',').map { it.toInt() }.toIntArray() }
/**
 * Arguments are positional: the zone, two further coordinates and the flag. For the zone and flag,
 * each entry pairs with the townMapPlacesBlack2 entry that has the same zone and flag, so zone 389
 * with flag 2472 here matches the place at 232,158. The two middle values differ from that place's
 * x and y (782 and 750 for the same zone), so they cannot be swapped in from the place list.
 */
val flySpotsBlack2 = listOf(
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
FlySpot(0, 42, 38, 2484),
FlySpot(147, 395, 748, 2486),
FlySpot(191, 197, 469, 2471),
FlySpot(427, 47, 762, 2488),
FlySpot(439, 105, 694, 2491),
FlySpot(448, 210, 650, 2489),
FlySpot(458, 634, 305, 2492),
FlySpot(465, 775, 178, 2490),
FlySpot(566, 31, 50, 2469),
FlySpot(490, 15, 77, 2470),
FlySpot(573, 43, 18, 2530))
