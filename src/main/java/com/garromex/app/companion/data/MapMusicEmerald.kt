/*
 * Holds static Emerald lookup data: a map from MAPSEC id to song id, a set of battle song ids, and
 * their union in allSongIds. allSongIds is built when the object initializes, from the two
 * properties above it, so it must stay declared after them. If it moves above them, it reads them
 * before they are set.
 */
package com.garromex.app.companion.data

/**
 * Emerald music map. Keys are MAPSEC ids; values are Emerald song ids.
 *
 * See [MapMusicFireRed] for the format.
 */
object MapMusicEmerald {
    /**
     * Keys are not contiguous: 0–87 skips 64, 66, 71, 75 and 77, then 197–212 follow. A missing
     * key gives null from get. Several keys map to 0, so 0 also ends up in allSongIds.
     */
    val fieldSongIds: Map<Int, Int> = mapOf(
          0 to 405,   1 to 363,   2 to 427,   3 to 363,   4 to 437,   5 to 398,   6 to 408,   7 to 362,
          8 to 433,   9 to 399,  10 to 399,  11 to 382,  12 to 408,  13 to 399,  14 to 445,  15 to 422,
         16 to 359,  17 to 359,  18 to 359,  19 to 401,  20 to 401,  21 to 401,  22 to 401,  23 to 401,
         24 to 401,  25 to 360,  26 to 360,  27 to 360,  28 to 418,  29 to 360,  30 to 401,  31 to 401,
         32 to 360,  33 to   0,  34 to 402,  35 to 361,  36 to 361,  37 to 374,  38 to 374,  39 to 361,
         40 to 361,  41 to 361,  42 to 361,  43 to 361,  44 to 402,  45 to 402,  46 to 402,  47 to 402,
         48 to 402,  49 to 402,  50 to 411,  51 to 411,  52 to 411,  53 to 411,  54 to 411,  55 to 366,
         56 to 406,  57 to 428,  58 to 404,  59 to 366,  60 to 366,  61 to 381,  62 to 432,  63 to 386,
         65 to 432,  67 to 432,  68 to 406,  69 to 411,  70 to 429,  72 to 386,  73 to 381,  74 to 366,
         76 to 366,  78 to 438,  79 to 411,  80 to 366,  81 to 438,  82 to 438,  83 to 438,  84 to   0,
         85 to 406,  86 to 382,  87 to 422,
        197 to 430, 198 to 430, 199 to 406, 200 to   0, 201 to 381, 202 to 366, 203 to 366, 204 to 366,
        205 to 366, 206 to 411, 207 to 411, 208 to 411, 209 to 406, 210 to 543, 211 to 543, 212 to 384,
    )

    /**
     * Thirteen ids from 470 to 483, leaving out 473.
     */
    val battleSongIds: Set<Int> = setOf(
        470, 471, 472, 474, 475, 476, 477, 478, 479, 480, 481, 482, 483,
    )

    /** Every field and battle song id. */
    val allSongIds: Set<Int> = fieldSongIds.values.toSet() + battleSongIds
}
