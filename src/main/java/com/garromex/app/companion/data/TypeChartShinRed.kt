/*
 * Uses the same packing as the other chart: each index gets a label, and each effectiveness key is
 * first index times 100 plus second index, with only pairs whose value is 0, 50 or 200 listed.
 */
package com.garromex.app.companion.data

/**
 * Indices 9 to 19 are unused, so FIRE through DRAGON start at 20. TYPELESS at 6 appears in no
 * effectiveness key.
 */
val typeNamesShinRed = mapOf(0 to "NORMAL", 1 to "FIGHTING", 2 to "FLYING", 3 to "POISON", 4 to "GROUND", 5 to "ROCK", 6 to "TYPELESS", 7 to "BUG", 8 to "GHOST", 20 to "FIRE", 21 to "WATER", 22 to "GRASS", 23 to "ELECTRIC", 24 to "PSYCHIC", 25 to "ICE", 26 to "DRAGON")

/**
 * For example, 2304 splits into 23 (ELECTRIC) and 4 (GROUND) and maps to 0. A one-digit key such
 * as 8 means the first index is 0.
 */
val typeEffectivenessShinRed = mapOf(
    5 to 50, 8 to 0, 100 to 200, 102 to 50, 103 to 50,
    105 to 200, 107 to 50, 108 to 0, 124 to 50, 125 to 200,
    201 to 200, 205 to 50, 207 to 200, 222 to 200, 223 to 50,
    303 to 50, 304 to 50, 305 to 50, 307 to 200, 308 to 50,
    322 to 200, 402 to 0, 403 to 200, 405 to 200, 407 to 50,
    420 to 200, 422 to 50, 423 to 200, 501 to 50, 502 to 200,
    504 to 50, 507 to 200, 520 to 200, 525 to 200, 701 to 50,
    702 to 50, 703 to 200, 708 to 50, 720 to 50, 722 to 200,
    724 to 200, 800 to 0, 808 to 200, 824 to 200, 2005 to 50,
    2007 to 200, 2020 to 50, 2021 to 50, 2022 to 200, 2025 to 200,
    2026 to 50, 2104 to 200, 2105 to 200, 2120 to 200, 2121 to 50,
    2122 to 50, 2126 to 50, 2202 to 50, 2203 to 50, 2204 to 200,
    2205 to 200, 2207 to 50, 2220 to 50, 2221 to 200, 2222 to 50,
    2226 to 50, 2302 to 200, 2304 to 0, 2321 to 200, 2322 to 50,
    2323 to 50, 2326 to 50, 2401 to 200, 2403 to 200, 2424 to 50,
    2502 to 200, 2504 to 200, 2521 to 50, 2522 to 200, 2525 to 50,
    2526 to 200, 2626 to 200
)
